/*
 * Three states of payment service availability, separating a missing service from one that is
 * present but in error.
 */
package com.obtazo.swiftlink.mirror.pay;

public enum PaymentServiceAvailability {

	NotAvailable,

	AvailableButInError,

	/**
	 * Available without error
	 */
	Available

}
