/*
 * Labels a rendition with its name's first six characters.
 */
package com.zenvitix.probe

internal object MainActivityCandidateLabel : (AudioRendition) -> CharSequence {
    override fun invoke(rendition: AudioRendition): CharSequence = rendition.name.take(6)
}
