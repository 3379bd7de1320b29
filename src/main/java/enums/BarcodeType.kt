/*
 * Barcode content kinds; the value goes under BarcodeResult's type key.
 */
package enums

enum class BarcodeType(val value: Int) {
    UNKNOWN(0),
    CONTACTINFO(1),
    EMAIL(2),
    ISBN(3),
    PHONE(4),
    PRODUCT(5),
    SMS(6),
    TEXT(7),
    URL(8),
    WIFI(9),
    GEOGRAPHICCOORDINATES(10),
    CALENDAREVENT(11),
    DRIVERLICENSE(12),
}
