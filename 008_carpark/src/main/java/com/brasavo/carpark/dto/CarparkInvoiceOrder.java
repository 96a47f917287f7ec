/*
 * Carries one invoice request and its outcome as a flat set of mutable properties. These cover the
 * source project and car park, the buyer and seller details, a single line item with its amounts
 * and tax, the issued ticket and its files, a later reversal result, and the sub-order numbers
 * when several orders are merged. The class computes nothing: every value, including amounts that
 * belong together, comes in through a setter and goes out through a getter unchanged. Keeping
 * these values consistent is up to the code that fills the record.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Table("ck_carpark_invoice_order")
public class CarparkInvoiceOrder {
	/**
	 * The id is a Long with no logic around it, so it stays null on a new instance until it is
	 * set.
	 */
	private Long id;
	// 开票订单在云端的唯一标识
	private String invoice_cloud_no;
	// 开票订单本地的唯一标识
	private String invoice_order_no;
	// 开票订单请求来源项目ID
	private Integer project_id;
	// 开票订单请求来源项目车场ID
	private Integer carpark_id;
	// 接口代码
	private String api_code;
	// 买方名称 (票据抬头)
	private String buyer_name;
	// 买方纳税人识别号
	private String buyer_identity_no;
	// 买方开户行及账号
	private String buyer_bank_no;
	// 买方地址、电话
	private String buyer_address_phone;
	// 买方邮箱
	private String buyer_email;
	// 买方手机号码
	private String buyer_phone;
	// 买方车牌号码
	private String buyer_plate_number;
	// 项目信息-项目名称
	private String project_name;
	// 项目信息-项目规格
	private String project_type;
	// 项目信息-项目单位
	private String project_unit;
	// 项目信息-项目数量
	private BigDecimal project_count;
	// 项目信息-项目单价
	private BigDecimal project_price;
	// 项目信息-项目金额
	private BigDecimal project_amount;
	// 项目信息-项目税率
	private BigDecimal project_rate;
	// 项目信息-项目税额
	private BigDecimal project_rate_money;
	// 项目信息-项目不含税额
	private BigDecimal project_rate_amount;
	// 销方信息-销方名称
	private String seller_name;
	// 销方信息-销方纳税人识别号
	private String seller_identity_no;
	// 销方信息-销方开户行及账号
	private String seller_bank_no;
	// 销方信息-销方地址、电话
	private String seller_address_phone;
	// 销方信息-备注
	private String seller_remarks;
	// 销方信息-收款人
	private String seller_payer;
	// 销方信息-复核人
	private String seller_checker;
	// 销方信息-开票人
	private String seller_invicer;
	// 开票状态
	private Integer status;
	// 开票结果-发票号码
	private String ticket_no;
	// 开票结果-电子发票校验码
	private String ticket_code;
	// 开票结果-电子发票税控码
	private String ticket_sn;
	// 开票结果-电子发票PDF地址
	private String pdf_url;
	// 开票结果-电子发票PDF存储键
	private String pdf_key;
	// 开票结果-电子发票图片地址
	private String pic_url;
	// 开票时间
	private Date created_time;
	// 开票成功时间
	private Date invoice_success_time;
	// 冲红状态
	private Integer flush_red_status;
	// 冲红后电子发票PDF地址
	private String flush_red_pdf;
	// 冲红后电子发票号码
	private String flush_red_no;
	// 冲红时间
	private Date flush_red_time;
	// 冲红后电子发票验证码
	private String flush_red_code;

	// 合并开票 - 订单数量
	private Integer tran_count;

	// 合并开票 - 子订单云端编号列表
	private List<String> cloudOrderNos;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The cloud number and the local number in invoice_order_no are two separate strings. Nothing
	 * here links them or derives one from the other, so a record can hold either, both or neither.
	 */
	public String getInvoice_cloud_no() {
		return invoice_cloud_no;
	}

	public void setInvoice_cloud_no(String invoice_cloud_no) {
		this.invoice_cloud_no = invoice_cloud_no;
	}

	public String getInvoice_order_no() {
		return invoice_order_no;
	}

	public void setInvoice_order_no(String invoice_order_no) {
		this.invoice_order_no = invoice_order_no;
	}

	/**
	 * This is an Integer, so an unset source project returns null, and unboxing it into an int
	 * throws NullPointerException.
	 */
	public Integer getProject_id() {
		return project_id;
	}

	public void setProject_id(Integer project_id) {
		this.project_id = project_id;
	}

	public Integer getCarpark_id() {
		return carpark_id;
	}

	public void setCarpark_id(Integer carpark_id) {
		this.carpark_id = carpark_id;
	}

	public String getApi_code() {
		return api_code;
	}

	public void setApi_code(String api_code) {
		this.api_code = api_code;
	}

	public String getBuyer_name() {
		return buyer_name;
	}

	public void setBuyer_name(String buyer_name) {
		this.buyer_name = buyer_name;
	}

	public String getBuyer_identity_no() {
		return buyer_identity_no;
	}

	public void setBuyer_identity_no(String buyer_identity_no) {
		this.buyer_identity_no = buyer_identity_no;
	}

	public String getBuyer_bank_no() {
		return buyer_bank_no;
	}

	public void setBuyer_bank_no(String buyer_bank_no) {
		this.buyer_bank_no = buyer_bank_no;
	}

	public String getBuyer_address_phone() {
		return buyer_address_phone;
	}

	public void setBuyer_address_phone(String buyer_address_phone) {
		this.buyer_address_phone = buyer_address_phone;
	}

	public String getBuyer_email() {
		return buyer_email;
	}

	public void setBuyer_email(String buyer_email) {
		this.buyer_email = buyer_email;
	}

	public String getBuyer_phone() {
		return buyer_phone;
	}

	public void setBuyer_phone(String buyer_phone) {
		this.buyer_phone = buyer_phone;
	}

	public String getBuyer_plate_number() {
		return buyer_plate_number;
	}

	public void setBuyer_plate_number(String buyer_plate_number) {
		this.buyer_plate_number = buyer_plate_number;
	}

	public String getProject_name() {
		return project_name;
	}

	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}

	public String getProject_type() {
		return project_type;
	}

	public void setProject_type(String project_type) {
		this.project_type = project_type;
	}

	public String getProject_unit() {
		return project_unit;
	}

	public void setProject_unit(String project_unit) {
		this.project_unit = project_unit;
	}

	/**
	 * The six project amount fields are independent BigDecimal values. Nothing checks that the
	 * amount equals count times price, or that the tax and the untaxed part add up. For example, a
	 * count of 2 at a price of 5.00 needs an amount of 10.00 supplied by the caller.
	 */
	public BigDecimal getProject_count() {
		return project_count;
	}

	public void setProject_count(BigDecimal project_count) {
		this.project_count = project_count;
	}

	public BigDecimal getProject_price() {
		return project_price;
	}

	public void setProject_price(BigDecimal project_price) {
		this.project_price = project_price;
	}

	public BigDecimal getProject_amount() {
		return project_amount;
	}

	public void setProject_amount(BigDecimal project_amount) {
		this.project_amount = project_amount;
	}

	/**
	 * BigDecimal equals compares scale as well as value, so under equals a rate of 0.13 is not
	 * equal to 0.130, while compareTo returns 0 for the pair.
	 */
	public BigDecimal getProject_rate() {
		return project_rate;
	}

	public void setProject_rate(BigDecimal project_rate) {
		this.project_rate = project_rate;
	}

	public BigDecimal getProject_rate_money() {
		return project_rate_money;
	}

	public void setProject_rate_money(BigDecimal project_rate_money) {
		this.project_rate_money = project_rate_money;
	}

	public BigDecimal getProject_rate_amount() {
		return project_rate_amount;
	}

	public void setProject_rate_amount(BigDecimal project_rate_amount) {
		this.project_rate_amount = project_rate_amount;
	}

	public String getSeller_name() {
		return seller_name;
	}

	public void setSeller_name(String seller_name) {
		this.seller_name = seller_name;
	}

	public String getSeller_identity_no() {
		return seller_identity_no;
	}

	public void setSeller_identity_no(String seller_identity_no) {
		this.seller_identity_no = seller_identity_no;
	}

	public String getSeller_bank_no() {
		return seller_bank_no;
	}

	public void setSeller_bank_no(String seller_bank_no) {
		this.seller_bank_no = seller_bank_no;
	}

	public String getSeller_address_phone() {
		return seller_address_phone;
	}

	public void setSeller_address_phone(String seller_address_phone) {
		this.seller_address_phone = seller_address_phone;
	}

	public String getSeller_remarks() {
		return seller_remarks;
	}

	public void setSeller_remarks(String seller_remarks) {
		this.seller_remarks = seller_remarks;
	}

	public String getSeller_payer() {
		return seller_payer;
	}

	public void setSeller_payer(String seller_payer) {
		this.seller_payer = seller_payer;
	}

	public String getSeller_checker() {
		return seller_checker;
	}

	public void setSeller_checker(String seller_checker) {
		this.seller_checker = seller_checker;
	}

	public String getSeller_invicer() {
		return seller_invicer;
	}

	public void setSeller_invicer(String seller_invicer) {
		this.seller_invicer = seller_invicer;
	}

	/**
	 * The status code is an Integer with no named values here. The class never changes it on its
	 * own, so it moves only when a caller invokes setStatus.
	 */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTicket_no() {
		return ticket_no;
	}

	public void setTicket_no(String ticket_no) {
		this.ticket_no = ticket_no;
	}

	public String getTicket_code() {
		return ticket_code;
	}

	public void setTicket_code(String ticket_code) {
		this.ticket_code = ticket_code;
	}

	public String getTicket_sn() {
		return ticket_sn;
	}

	public void setTicket_sn(String ticket_sn) {
		this.ticket_sn = ticket_sn;
	}

	/**
	 * The PDF link, its storage key and the picture link are each set on their own; having one
	 * filled does not mean the others are.
	 */
	public String getPdf_url() {
		return pdf_url;
	}

	public void setPdf_url(String pdf_url) {
		this.pdf_url = pdf_url;
	}

	public String getPdf_key() {
		return pdf_key;
	}

	public void setPdf_key(String pdf_key) {
		this.pdf_key = pdf_key;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	/**
	 * This returns the stored Date object itself, not a copy, so mutating the result alters this
	 * record. The same holds for the success time and the reversal time.
	 */
	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public Date getInvoice_success_time() {
		return invoice_success_time;
	}

	public void setInvoice_success_time(Date invoice_success_time) {
		this.invoice_success_time = invoice_success_time;
	}

	/**
	 * The reversal fields form a second result beside the ticket fields, and their setters do not
	 * overwrite ticket_no or pdf_url, so both sets can be read from the same record.
	 */
	public Integer getFlush_red_status() {
		return flush_red_status;
	}

	public void setFlush_red_status(Integer flush_red_status) {
		this.flush_red_status = flush_red_status;
	}

	public String getFlush_red_pdf() {
		return flush_red_pdf;
	}

	public void setFlush_red_pdf(String flush_red_pdf) {
		this.flush_red_pdf = flush_red_pdf;
	}

	public String getFlush_red_no() {
		return flush_red_no;
	}

	public void setFlush_red_no(String flush_red_no) {
		this.flush_red_no = flush_red_no;
	}

	public Date getFlush_red_time() {
		return flush_red_time;
	}

	public void setFlush_red_time(Date flush_red_time) {
		this.flush_red_time = flush_red_time;
	}

	public String getFlush_red_code() {
		return flush_red_code;
	}

	public void setFlush_red_code(String flush_red_code) {
		this.flush_red_code = flush_red_code;
	}

	/**
	 * This returns the list reference held by this object, so adding to or clearing the returned
	 * list changes this record. It is null until setCloudOrderNos is called.
	 */
	public List<String> getCloudOrderNos() {
		return cloudOrderNos;
	}

	/**
	 * Stores the caller's list as it is, without copying, so any later change the caller makes to
	 * that list shows through here.
	 */
	public void setCloudOrderNos(List<String> cloudOrderNos) {
		this.cloudOrderNos = cloudOrderNos;
	}

	/**
	 * tran_count is kept apart from cloudOrderNos, and nothing here keeps it equal to the list's
	 * size. A merged order of three sub-orders therefore needs 3 set here and three entries in the
	 * list, both supplied by the caller.
	 */
	public Integer getTran_count() {
		return tran_count;
	}

	public void setTran_count(Integer tran_count) {
		this.tran_count = tran_count;
	}

}
