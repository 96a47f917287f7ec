/*
 * Declares an empty deprecated class that has no fields or methods.
 */
package com.brasavo.carpark.equipment.driver;

@Deprecated
public class GHTChannelDisplayAction {
}
