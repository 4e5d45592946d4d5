/*
 * Mutable crop settings handed to CropWindow; every field starts at zero.
 */
package com.pririvia.luping.ui.views.crop

class CropParam {
    var mAspectX = 0
    var mAspectY = 0
    var mOutputX = 0
    var mOutputY = 0
    var mMaxOutputX = 0
    var mMaxOutputY = 0
    var whRate = 0f
}
