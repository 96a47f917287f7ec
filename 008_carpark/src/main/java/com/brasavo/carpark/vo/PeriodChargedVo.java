/*
 * Empty class with no fields or methods; holds no data.
 */
package com.brasavo.carpark.vo;

public class PeriodChargedVo {

}
