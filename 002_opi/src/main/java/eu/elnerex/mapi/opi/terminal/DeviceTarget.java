package eu.elnerex.mapi.opi.terminal;

/**
 * Device targets available for tender support messages.
 */
public enum DeviceTarget {
	/**
	 * Target for presenting to the cashier using a Cashier Display.
	 */
	CASHIER_DISPLAY("CashierDisplay"),

	/**
	 * Target to a printer
	 */
	PRINTER("Printer"),

	/**
	 * Target to the receipt printer only.
	 */
	PRINTER_RECEIPT("PrinterReceipt");

	/**
	 * Wire name. toString returns it, and from matches it ignoring case.
	 */
	private String name;

	private DeviceTarget(String name) {
		this.name = name;
	}

	/**
	 * Parses a string into a DeviceTarget object
	 *
	 * @param value Represents the DeviceTarget as a string
	 * @return DeviceTarget if there was a match, null otherwise
	 */
	public static DeviceTarget from(String value) {
		// A null or unmatched value yields null rather than an exception.
		if (value != null) {
			for (DeviceTarget d : DeviceTarget.values()) {
				if (value.equalsIgnoreCase(d.name)) {
					return d;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

}
