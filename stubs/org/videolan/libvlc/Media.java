// Stand-in for libVLC's Media: the location (URI or file descriptor) and options of one stream.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IMedia;

public class Media extends IMedia {
    final LibVLC lib;
    final Uri uri;
    final FileDescriptor descriptor;
    final ArrayList<String> options = new ArrayList<>();

    public Media(LibVLC lib, Uri uri) { this.lib = lib; this.uri = uri; descriptor = null; }
    public Media(LibVLC lib, FileDescriptor descriptor) { this.lib = lib; uri = null; this.descriptor = descriptor; }
    public void addOption(String option) { options.add(option); }
    public void setHWDecoderEnabled(boolean enabled, boolean force) { }
}
