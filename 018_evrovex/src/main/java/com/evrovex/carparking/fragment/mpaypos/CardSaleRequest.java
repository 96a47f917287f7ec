package com.evrovex.carparking.fragment.mpaypos;

/**
 * Card sale request; the defaults mean a request that never sets a discount is sent as
 * undiscounted with a zero discount.
 */
public class CardSaleRequest extends SaleRequest{
	/**
	 * Amount is text with two decimals, for example "0.00", not a number.
	 */
	private String discountAmount="0.00";
	private String isDiscounted="0"; // 0 is not discounted ; 1 is discounted
	
	
	public String getDiscountAmount() {
		return discountAmount;
	}
	public void setDiscountAmount(String discountAmount) {
		this.discountAmount = discountAmount;
	}
	public String getIsDiscounted() {
		return isDiscounted;
	}
	
	/**
	 * 
	 * @param isDiscounted 0 is not discounted ; 1 is discounted
	 */
	public void setIsDiscounted(String isDiscounted) {
		this.isDiscounted = isDiscounted;
	}
	
	
}
