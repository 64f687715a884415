// Stand-in for the Amazon Mobile Ads SDK, which is not served here: an ad service is not rebuilt.
// Describes a loaded ad; the stand-in never loads one, so it holds nothing.
package com.amazon.device.ads;

public class AdProperties {
}
