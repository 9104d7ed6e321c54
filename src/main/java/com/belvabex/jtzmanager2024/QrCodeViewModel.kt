/*
 * Turns one ML Kit barcode into the state a view needs: a bounding rectangle, a content string, a
 * touch handler and a decoded result. The init block branches on the barcode's value type and
 * fills only the fields that branch uses. URLs get a touch callback that opens the link. Driver
 * licenses are turned into a JSON record. Anything else is checked as a vehicle identification
 * number, with a failure reason left in qrContent.
 */
package com.belvabex.jtzmanager2024

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode
import org.json.JSONObject

class QrCodeViewModel(barcode: Barcode) {

    /**
     * Throws at construction if the barcode has no bounding box.
     */
    var boundingRect: Rect = barcode.boundingBox!!
    var qrContent = ""
    /**
     * The default handler returns false, so touches are not consumed for types other than URL.
     */
    var qrCodeTouchCallback = { _: View, _: MotionEvent -> false }
    var decoded: String? = ""
    var wholeShebang: String = ""

    init {
        when (barcode.valueType) {
            Barcode.TYPE_URL -> {
                qrContent = barcode.url!!.url!!
                // The callback reads boundingRect and qrContent when it runs, so later changes to
                // either are seen. It returns true for every event, but only an ACTION_DOWN inside
                // the rectangle starts the view intent.
                qrCodeTouchCallback = { view, event ->
                    if (event.action == MotionEvent.ACTION_DOWN && boundingRect.contains(
                            event.x.toInt(),
                            event.y.toInt()
                        )
                    ) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(qrContent)
                        view.context.startActivity(intent)
                    }
                    true
                }
            }

            Barcode.TYPE_DRIVER_LICENSE -> {
                // Raw lines starting with 'D', keyed by their three-letter element code
                val fields = JSONObject()
                // Lines are split on CRLF, LF or CR. Empty lines give a null first char and are
                // skipped. A repeated three-char key keeps the later value, since put replaces.
                barcode.rawValue?.split("\r?\n|\r".toRegex())?.forEach { element ->
                    when (element.firstOrNull()) {
                        'D' -> fields.put(element.take(3), element.substring(3).trim())
                    }
                }
                // Captured before any removals below, so it holds every D line, pretty-printed
                // with an indent of 4.
                wholeShebang = fields.toString(4)

                // Known fields are moved into the result; whatever is left goes under ExtraFields
                val license = JSONObject()
                // A field that the license lacks, such as a middle name, is left empty.
                license.put("DriverFirstName", barcode.driverLicense!!.firstName ?: "")
                // Each remove takes that key out of fields so it does not also appear under
                // ExtraFields.
                fields.remove("DCT")
                license.put("DriverMiddleName", barcode.driverLicense!!.middleName ?: "")
                license.put("DriverLastName", barcode.driverLicense!!.lastName ?: "")
                fields.remove("DCS")
                license.put("StreetAddress1", barcode.driverLicense!!.addressStreet ?: "")
                fields.remove("DAG")
                license.put("StreetAddress2", "")
                license.put("City", barcode.driverLicense!!.addressCity ?: "")
                fields.remove("DAI")
                license.put("State", barcode.driverLicense!!.addressState ?: "")
                fields.remove("DAJ")
                license.put("Zip", barcode.driverLicense!!.addressZip ?: "")
                fields.remove("DAK")
                license.put("LicenseNumber", barcode.driverLicense!!.licenseNumber ?: "")
                fields.remove("DAQ")
                license.put("DateOfBirth", barcode.driverLicense!!.birthDate ?: "")
                fields.remove("DBB")
                license.put("Gender", barcode.driverLicense!!.gender ?: "")
                fields.remove("DBC")
                // Eyes and Height come from the raw lines, empty when DAY or DAU is absent.
                license.put("Eyes", fields.optString("DAY"))
                fields.remove("DAY")
                license.put("Height", fields.optString("DAU"))
                fields.remove("DAU")
                license.put("ExpirationDate", barcode.driverLicense!!.expiryDate ?: "")
                fields.remove("DBA")
                // fields is nested as an object and now holds only the D lines not removed above.
                // decoded is the compact string of the whole record.
                license.put("ExtraFields", fields)
                decoded = license.toString()
            }

            else -> {
                // Validate the content as a 17-character VIN
                qrContent = ""
                // A null rawValue becomes the four-char string "null" and fails the length check.
                val qr = barcode.rawValue.toString()
                val vin = if (qr.take(1) == "I") qr.substringAfter("I") else qr
                if (vin.length != 17) {
                    qrContent = "FAIL: Length"
                    decoded = null
                } else {
                    // Zero-based indices: 6 is the 7th char, 8 the 9th (check digit), 9 the 10th,
                    // and 13..16 the last four.
                    val seventhDigit = vin.substring(6, 7)
                    val lastFourDigits = vin.substring(13, 17)
                    val checkDigit = vin.substring(8, 9)
                    val tenthDigit = vin.substring(9, 10)
                    // modelYear is only compared against -1 below.
                    val modelYear = if (TextUtils.isDigitsOnly(seventhDigit)) {
                        // indexOf gives -1 for a char not in the table, which yields 1979 here or
                        // 2000 below, both above -1.
                        1980 + "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(tenthDigit)
                    } else if (TextUtils.isDigitsOnly(seventhDigit)) {
                        qrContent = "FAIL: 7th digit ($seventhDigit)"; -1
                    } else {
                        2001 + "123456789ABCDEFGHJKLMNPRSTVWX".indexOf(tenthDigit)
                    }
                    if (modelYear > -1) {
                        // Every check below is guarded by qrContent == "". Only the first failure
                        // in this order is kept: alphanumeric, I, O, Q, 1st char, 2nd char, 10th
                        // char, last four, 9th char.
                        vin.forEach { if (it !in 'A'..'Z' && it !in '0'..'9') qrContent = "FAIL: alphanumeric $vin" }
                        if (qrContent == "") {
                            if (vin.contains("I")) {
                                qrContent = "FAIL: I test"
                            }
                            if (qrContent == "") if (vin.contains("O")) {
                                qrContent = "FAIL: O test"
                            }
                            if (qrContent == "") if (vin.contains("Q")) {
                                qrContent = "FAIL: Q test"
                            }
                        }
                        if (qrContent == "") if (!"1234569JKLSVWYZ".contains(
                                vin.substring(
                                    0,
                                    1
                                )
                            )
                        ) qrContent = "FAIL: 1st digit"
                        if (qrContent == "") if (!"ABCDEFGHJLMNPSTUVXYZ02389".contains(
                                vin.substring(
                                    1,
                                    2
                                )
                            )
                        ) qrContent = "FAIL: 2nd digit"
                        if (qrContent == "") if (!"ABCDEFGHJKLMNPRSTVWXY123456789".contains(
                                vin.substring(9, 10)
                            )
                        ) qrContent = "FAIL: 10th digit test"
                        if (qrContent == "") if (!TextUtils.isDigitsOnly(lastFourDigits)) qrContent =
                            "FAIL: last number test"
                        if (qrContent == "") if (!TextUtils.isDigitsOnly(checkDigit) && checkDigit != "X"
                        ) qrContent = "FAIL: 9th digit"
                    } else qrContent = "FAIL: 7th digit ($seventhDigit)"
                    if (qrContent == "") {
                        // The weight at index 8 is 0, so the check digit itself adds nothing to
                        // the sum.
                        val weights = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
                        // Letters I, O and Q are absent. They were rejected above, and getInt
                        // would throw for them.
                        val VINmap = JSONObject("{'A': 1, 'B': 2, 'C': 3, 'D': 4, 'E': 5, 'F': 6, 'G': 7, 'H': 8, 'J': 1, 'K': 2, 'L': 3, 'M': 4, 'N': 5, 'P': 7, 'R': 9, 'S': 2, 'T': 3, 'U': 4, 'V': 5, 'W': 6, 'X': 7, 'Y': 8, 'Z': 9}")
                        // For example, 1M8GDM9AXKP042788 sums to 351. 351 % 11 = 10, which matches
                        // its check digit X.
                        val sum = vin.withIndex().fold(0) { sum, it ->
                            val value =
                                if (it.value.isDigit()) it.value.digitToInt() else VINmap.getInt(
                                    it.value.toString()
                                )
                            sum + value * weights[it.index]
                        }
                        // A check digit of X stands for 10
                        val expected = if (checkDigit == "X") 10 else checkDigit.toInt()
                        if (sum % 11 != expected) qrContent = "FAIL: checksum test"
                    }
                    // On success decoded is the VIN (without any leading I) and qrContent stays
                    // empty. On any failure decoded is null and qrContent holds the reason.
                    decoded = if (qrContent != "") null else vin
                }
            }
        }
    }
}
