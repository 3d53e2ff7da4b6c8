// Stand-in for the myTarget native ad's banner (an ad service, not served here).
package com.my.target.nativeads.banners

class NativePromoBanner
