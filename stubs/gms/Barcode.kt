// Stand-in for the code scanner's Barcode result: the raw text read from the code.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
