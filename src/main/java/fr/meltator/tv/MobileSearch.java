/*
 * Text matching for the phone search: accents, case and punctuation are ignored, as in the actor
 * search.
 */
package fr.meltator.tv;

final class MobileSearch {
    static String normalize(String value) { return ActorMetadata.normal(value); }
}
