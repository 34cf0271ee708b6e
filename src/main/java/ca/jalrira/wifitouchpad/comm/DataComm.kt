/*
 * Declares DataComm as a class with no state or behaviour.
 */
package ca.jalrira.wifitouchpad.comm

class DataComm {
}
