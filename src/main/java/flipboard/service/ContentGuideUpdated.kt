/*
 * Event carrying a newly parsed content guide, posted on ContentGuideManager's event bus.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideUpdated(val configContentGuide: ConfigContentGuide)
