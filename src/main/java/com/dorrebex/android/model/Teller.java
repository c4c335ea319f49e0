/*
 * An Atm subtype with no fields of its own, used so teller lists can be typed separately.
 */
package com.dorrebex.android.model;

public class Teller extends Atm {
}
