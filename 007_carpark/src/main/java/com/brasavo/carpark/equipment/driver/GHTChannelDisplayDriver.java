/*
 * Declares an empty deprecated driver class that has no fields or methods.
 */
package com.brasavo.carpark.equipment.driver;

@Deprecated
public class GHTChannelDisplayDriver {
}
