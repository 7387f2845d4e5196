package com.belnevel.mediaapp;

import androidx.media3.exoplayer.dash.manifest.DashManifestParser;

/**
 * Parser for the YouTube live DASH manifests.
 */
class LiveDashManifestParser extends DashManifestParser
{
}
