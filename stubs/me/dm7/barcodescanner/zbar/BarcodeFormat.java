// Stand-in for the ZBar scanner's BarcodeFormat (me.dm7.barcodescanner.zbar): the format's name as
// ZBar spells it (zxing's name without underscores, e.g. QRCODE, EAN13).
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {

	private final String mName;

	public BarcodeFormat(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
