-- The carpark database, read by JdbcSqlExecutor.checkAndUpdateDatabaseStruct (prefix "ck": the
-- version of this file is kept in ck_dbsql_version). Each --@version block runs once.
-- One table per @Table PO class, its properties as columns; the ids are set by the code from the
-- sequences below. The first carpark, host, roles, admin user and base settings are written by
-- the deploy setup dialog, not here.

--@version 1

-- ck_common_seq feeds the ids of most tables; the deploy setup gives its own rows the fixed ids
-- 1 to 10 in tables that later take ids from this sequence, so it starts above them.
CREATE SEQUENCE ck_common_seq START WITH 100;
CREATE SEQUENCE ck_cloud_common_seq;
CREATE SEQUENCE ck_carpark_discount_record_seq;
CREATE SEQUENCE ck_carpark_dispatch_task_seq;
CREATE SEQUENCE ck_carpark_duty_number_seq;
CREATE SEQUENCE ck_carpark_illegal_pass_record_seq;
CREATE SEQUENCE ck_carpark_local_pass_data_cache_seq;
CREATE SEQUENCE ck_carpark_operation_log_seq;
CREATE SEQUENCE ck_carpark_pass_record_seq;
CREATE SEQUENCE ck_carpark_plate_car_type_seq;
CREATE SEQUENCE ck_carpark_query_fee_seq;
CREATE SEQUENCE ck_carpark_regplate_record_seq;
CREATE SEQUENCE ck_carpark_senseless_pay_seq;
CREATE SEQUENCE ck_carpark_transaction_seq;

-- CarparkAppPayOrder
CREATE TABLE ck_carpark_app_pay_order (
	id bigint PRIMARY KEY,
	order_no varchar,
	user_id varchar,
	carpark_id integer,
	project_id integer,
	service_type_no varchar,
	order_type integer,
	plate_number varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_type_no varchar,
	car_type_name varchar,
	enter_record_no varchar,
	enter_time timestamp,
	should_charge numeric(12,2),
	period_multi_free numeric(12,2),
	discount_fee numeric(12,2),
	already_paid numeric(12,2),
	charge_start_time timestamp,
	charge_time_len integer,
	buy_quantity integer,
	buy_unit integer,
	start_date timestamp,
	end_date timestamp,
	total_money numeric(12,2),
	coupon_code varchar,
	coupon_money numeric(12,2),
	activity_code varchar,
	activity_discount numeric(12,2),
	order_money numeric(12,2),
	out_order_no varchar,
	order_data varchar,
	expire_time timestamp,
	created_time timestamp,
	order_state integer,
	pay_success_time timestamp,
	third_order_no varchar,
	total_fee numeric(12,2),
	pay_amount numeric(12,2),
	pay_result_data varchar,
	pay_code varchar,
	mch_id varchar,
	app_id varchar,
	sub_appid varchar,
	sub_mch_id varchar,
	pay_channel_id integer,
	pay_app_type integer,
	pay_channel_type integer,
	pay_method integer,
	pay_scene integer,
	charge_org integer,
	pay_entry integer,
	refund_amount numeric(12,2),
	refund_time timestamp,
	refund_channel_type integer,
	refund_no varchar,
	refund_request_time timestamp,
	refund_state integer,
	refund_request_data varchar,
	refund_response_data varchar,
	invoice_able integer,
	invoice_money numeric(12,2),
	invoice_status integer,
	invoice_cloud_no varchar,
	invoice_config_id integer,
	invoice_deadline timestamp
);

-- CarparkArea
CREATE TABLE ck_carpark_area_sync (
	id bigint PRIMARY KEY,
	area_no varchar,
	parent_area_no varchar,
	area_name varchar,
	space_quantities integer,
	area_number integer,
	area_level integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkAttribute
CREATE TABLE ck_carpark_attribute_sync (
	id bigint PRIMARY KEY,
	attribute_key varchar,
	attribute_value varchar,
	attribute_type integer,
	can_del integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	record_no varchar
);

-- CarparkCancelPassRecord
CREATE TABLE ck_carpark_cancel_pass_record (
	id bigint PRIMARY KEY,
	enter_record_no varchar,
	exit_record_no varchar,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_owner_no varchar,
	car_owner_name varchar,
	car_owner_addr varchar,
	area_no varchar,
	parent_area_no varchar,
	area_level integer,
	area_name varchar,
	pass_time timestamp,
	pass_plate varchar,
	pass_host_no varchar,
	pass_channel_no varchar,
	pass_duty_user_code varchar,
	pass_car_type_no varchar,
	plate_color varchar,
	car_logo varchar,
	car_color varchar,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	enter_car_type_no varchar,
	enter_car_type_name varchar,
	enter_default_car_type_no varchar,
	enter_passport_type_no varchar,
	enter_plate varchar,
	enter_plate_source integer,
	enter_obu_plate varchar,
	enter_reg_plate varchar,
	enter_plate_modify_time timestamp,
	enter_plate_modify_user_name varchar,
	enter_duty_no varchar,
	enter_host_no varchar,
	enter_host_name varchar,
	enter_duty_user_code varchar,
	enter_duty_user_name varchar,
	enter_lan_state integer,
	enter_car_pic varchar,
	enter_plate_pic varchar,
	enter_face_pic varchar,
	enter_remark varchar,
	enter_valid_date timestamp,
	enter_balance numeric(12,2),
	enter_job_sn varchar,
	exit_time timestamp,
	exit_channel_no varchar,
	exit_channel_name varchar,
	exit_car_type_no varchar,
	exit_car_type_name varchar,
	exit_default_car_type_no varchar,
	exit_plate varchar,
	exit_plate_source integer,
	exit_obu_plate varchar,
	exit_reg_plate varchar,
	exit_host_no varchar,
	exit_host_name varchar,
	exit_duty_no varchar,
	exit_duty_user_code varchar,
	exit_duty_user_name varchar,
	exit_lan_state integer,
	exit_car_pic varchar,
	exit_plate_pic varchar,
	exit_face_pic varchar,
	exit_remark varchar,
	exit_valid_date timestamp,
	exit_balance numeric(12,2),
	exit_fee_time_length integer,
	certificate_pic varchar,
	exit_should_charge numeric(12,2),
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	exit_fee_start_time timestamp,
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	already_paid_method integer,
	already_paid_scene integer,
	cash_pay numeric(12,2),
	deduct_money numeric(12,2),
	record_state integer,
	carpark_id integer,
	project_id integer,
	discount_times integer,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_merchant_type integer,
	discount_merchant_no varchar,
	discount_merchant_name varchar,
	take_plate_number varchar,
	take_enter_time timestamp,
	take_passport_type_no varchar,
	secret_free_payment integer,
	pass_state_value integer,
	discount_method integer,
	discount_value integer,
	discount_source integer,
	already_paid_times integer,
	already_paid_charge_org integer,
	already_paid_time timestamp,
	discount_time timestamp,
	remove_user_code varchar,
	remove_user_name varchar,
	remove_enter_time timestamp,
	remove_op_time timestamp,
	record_no varchar,
	visit_auth_no varchar,
	created_time timestamp,
	enter_car_body_pic varchar,
	enter_car_trail_pic varchar,
	exit_car_body_pic varchar,
	exit_car_trail_pic varchar,
	occupy_space_reg_no varchar,
	occupy_plate varchar,
	occupy_end_time timestamp,
	occupy_passport_type_no varchar,
	change_plate varchar,
	change_enter_time timestamp,
	change_pass_type_no varchar,
	has_unpaid_order integer,
	remark_data varchar
);

-- CarparkCarCountReport
CREATE TABLE ck_carpark_car_count_report (
	id bigint PRIMARY KEY,
	report_date timestamp,
	pass_type integer,
	passport_type_no varchar,
	car_type_no varchar,
	report_hour integer,
	reg_count integer,
	car_count integer,
	expire_count integer,
	carpark_id integer,
	project_id integer
);

-- CarparkCarOwner
CREATE TABLE ck_carpark_car_owner_sync (
	id bigint PRIMARY KEY,
	car_owner_no varchar,
	car_owner_name varchar,
	sex integer,
	birthday timestamp,
	id_number varchar,
	phone_number varchar,
	email varchar,
	driver_number varchar,
	address varchar,
	account_balance numeric(12,2),
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkCarType
CREATE TABLE ck_carpark_car_type_sync (
	id bigint PRIMARY KEY,
	car_type_no varchar,
	car_type_name varchar,
	car_type_number integer,
	can_del integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkChannelArea
CREATE TABLE ck_carpark_channel_area_sync (
	id bigint PRIMARY KEY,
	channel_no varchar,
	area_no varchar,
	channel_direction integer,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	record_no varchar
);

-- CarparkChannelEquipment
CREATE TABLE ck_carpark_channel_equipment_sync (
	id bigint PRIMARY KEY,
	channel_no varchar,
	equipment_no varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	record_no varchar
);

-- CarparkChannel
CREATE TABLE ck_carpark_channel_sync (
	id bigint PRIMARY KEY,
	channel_no varchar,
	channel_name varchar,
	channel_type integer,
	channel_mode integer,
	managed_host_no varchar,
	channel_number integer,
	disable integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	slave_managed_host_no varchar
);

-- CarparkChargeRule
CREATE TABLE ck_carpark_charge_rule_sync (
	id bigint PRIMARY KEY,
	charge_rule_no varchar,
	passport_type_no varchar,
	car_type_no varchar,
	area_no varchar,
	work_mode integer,
	max_one_time integer,
	max_one_time_money numeric(12,2),
	max_period integer,
	max_period_len integer,
	max_period_money numeric(12,2),
	max_work_day integer,
	max_work_day_money numeric(12,2),
	max_holiday integer,
	max_holiday_day_money numeric(12,2),
	muti_segment_charge integer,
	muti_segment_charge_h integer,
	period_multi integer,
	period_multi_hours integer,
	period_multi_max_money numeric(12,2),
	period_multi_max_money_h numeric(12,2),
	period_multi_begin_time integer,
	period_multi_free_time integer,
	period_multi_first_segment integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	max_free_time integer,
	max_free_time_period_len integer,
	max_free_time_times integer
);

-- CarparkChargeSegmentRule
CREATE TABLE ck_carpark_charge_segment_rule_sync (
	id bigint PRIMARY KEY,
	charge_segment_rule_no varchar,
	charge_rule_no varchar,
	start_time integer,
	end_time integer,
	free_time_len integer,
	first_time_len integer,
	first_time_money numeric(12,2),
	unit_time_len integer,
	unit_time_money numeric(12,2),
	max_change integer,
	max_hours integer,
	max_money numeric(12,2),
	times_money numeric(12,2),
	period_length integer,
	next_period_strategy integer,
	range_take_high integer,
	work_mode_type integer,
	charge_type integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkChargeTimeLenRange
CREATE TABLE ck_carpark_charge_time_len_range_sync (
	id bigint PRIMARY KEY,
	charge_time_len_range_no varchar,
	charge_segment_rule_no varchar,
	time_len integer,
	money numeric(12,2),
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkCloudOrderMessage
CREATE TABLE ck_carpark_cloud_order_message (
	id bigint PRIMARY KEY,
	name varchar,
	order_no varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkDateRange
CREATE TABLE ck_carpark_date_range_sync (
	id bigint PRIMARY KEY,
	date_range_no varchar,
	ref_type integer,
	ref_no varchar,
	range_begin timestamp,
	range_end timestamp,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkDdlSyncTableLog
CREATE TABLE ck_carpark_ddl_sync_table_log (
	id bigint PRIMARY KEY,
	table_name varchar,
	latest_sync_log_id bigint,
	latest_sync_log_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkDiscountProject
CREATE TABLE ck_carpark_discount_project_sync (
	id bigint PRIMARY KEY,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_method integer,
	discount_value integer,
	use_type integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkDiscountRecord
CREATE TABLE ck_carpark_discount_record (
	id bigint PRIMARY KEY,
	discount_no varchar,
	discount_time timestamp,
	enter_record_no varchar,
	palte_number varchar,
	enter_time timestamp,
	passport_number varchar,
	medium_type integer,
	coupon_no varchar,
	coupon_order_no varchar,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_merchant_type integer,
	discount_merchant_no varchar,
	discount_merchant_name varchar,
	discount_method integer,
	discount_value integer,
	discount_value_des varchar,
	discount_source integer,
	operation_user_code varchar,
	operation_user_name varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer,
	discount_amount numeric(12,2),
	discount_duration integer,
	passport_type_no varchar,
	passport_type_name varchar,
	certificate_pic varchar,
	exit_time timestamp,
	exit_record_no varchar
);

-- CarparkDispatchTask
CREATE TABLE ck_carpark_dispatch_task (
	id bigint PRIMARY KEY,
	host_no varchar,
	service_name varchar,
	json_data varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkDutyNumber
CREATE TABLE ck_carpark_duty_number (
	id bigint PRIMARY KEY,
	duty_no varchar,
	start_time timestamp,
	end_time timestamp,
	login_duty_user_code varchar,
	login_host_no varchar,
	last_login_time timestamp,
	state integer,
	carpark_id integer,
	project_id integer
);

-- CarparkEquipmentConfig
CREATE TABLE ck_carpark_equipment_config_sync (
	id bigint PRIMARY KEY,
	equipment_no varchar,
	config_key varchar,
	config_value varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkEquipment
CREATE TABLE ck_carpark_equipment_sync (
	id bigint PRIMARY KEY,
	equipment_no varchar,
	parent_equipment_no varchar,
	equipment_name varchar,
	equipment_type integer,
	equipment_use integer,
	equipment_driver varchar,
	equipment_manufacturer varchar,
	equipment_model varchar,
	equipment_serial_number varchar,
	equipment_level integer,
	disable integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkEscapeOrder
CREATE TABLE ck_carpark_escape_order (
	id bigint PRIMARY KEY,
	passport_no varchar,
	enter_record_no varchar,
	exit_record_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_plate varchar,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_owner_no varchar,
	car_owner_name varchar,
	area_no varchar,
	area_level integer,
	area_name varchar,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	enter_car_pic varchar,
	enter_plate_pic varchar,
	enter_host_no varchar,
	enter_host_name varchar,
	exit_time timestamp,
	exit_channel_no varchar,
	exit_channel_name varchar,
	exit_car_type_no varchar,
	exit_car_type_name varchar,
	exit_host_no varchar,
	exit_host_name varchar,
	exit_duty_no varchar,
	exit_duty_user_code varchar,
	exit_duty_user_name varchar,
	exit_remark varchar,
	exit_valid_date timestamp,
	exit_balance numeric(12,2),
	exit_fee_time_length integer,
	exit_should_charge numeric(12,2),
	exit_car_pic varchar,
	exit_plate_pic varchar,
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	exit_fee_start_time timestamp,
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	already_paid_method integer,
	already_paid_scene integer,
	already_paid_times integer,
	already_paid_charge_org integer,
	already_paid_time timestamp,
	cash_pay numeric(12,2),
	deduct_money numeric(12,2),
	created_time timestamp,
	order_state integer,
	order_pay_money numeric(12,2),
	order_pay_time timestamp,
	order_pay_method integer,
	order_pay_scene integer,
	order_charge_org integer,
	order_pay_entry integer,
	order_des varchar,
	pay_order_no varchar,
	tran_record_no varchar,
	carpark_id integer,
	project_id integer
);

-- CarparkFeeReport
CREATE TABLE ck_carpark_fee_report (
	id bigint PRIMARY KEY,
	year integer,
	quarter integer,
	month integer,
	day integer,
	report_date date,
	tran_area_no varchar,
	operate_user_code varchar,
	host_no varchar,
	passport_type_no varchar,
	car_type_no varchar,
	pass_type integer,
	service_type integer,
	pay_method integer,
	pay_scene integer,
	charge_org integer,
	tran_money numeric(12,2),
	carpark_id integer,
	project_id integer
);

-- CarparkHost
CREATE TABLE ck_carpark_host_sync (
	id bigint PRIMARY KEY,
	host_no varchar,
	host_name varchar,
	host_type integer,
	host_use integer,
	net_mode integer,
	host_ip varchar,
	host_port integer,
	disable integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkIllegalPassRecord
CREATE TABLE ck_carpark_illegal_pass_record (
	id bigint PRIMARY KEY,
	record_no varchar,
	record_type integer,
	reason_code varchar,
	description varchar,
	pass_time timestamp,
	pass_plate varchar,
	channel_no varchar,
	channel_name varchar,
	area_no varchar,
	area_name varchar,
	host_no varchar,
	host_name varchar,
	op_user_code varchar,
	op_user_name varchar,
	pic_path varchar,
	carpark_id integer,
	project_id integer
);

-- CarparkInvoiceOrder
CREATE TABLE ck_carpark_invoice_order (
	id bigint PRIMARY KEY,
	invoice_cloud_no varchar,
	invoice_order_no varchar,
	project_id integer,
	carpark_id integer,
	api_code varchar,
	buyer_name varchar,
	buyer_identity_no varchar,
	buyer_bank_no varchar,
	buyer_address_phone varchar,
	buyer_email varchar,
	buyer_phone varchar,
	buyer_plate_number varchar,
	project_name varchar,
	project_type varchar,
	project_unit varchar,
	project_count numeric(12,2),
	project_price numeric(12,2),
	project_amount numeric(12,2),
	project_rate numeric(12,4),
	project_rate_money numeric(12,2),
	project_rate_amount numeric(12,2),
	seller_name varchar,
	seller_identity_no varchar,
	seller_bank_no varchar,
	seller_address_phone varchar,
	seller_remarks varchar,
	seller_payer varchar,
	seller_checker varchar,
	seller_invicer varchar,
	status integer,
	ticket_no varchar,
	ticket_code varchar,
	ticket_sn varchar,
	pdf_url varchar,
	pdf_key varchar,
	pic_url varchar,
	created_time timestamp,
	invoice_success_time timestamp,
	flush_red_status integer,
	flush_red_pdf varchar,
	flush_red_no varchar,
	flush_red_time timestamp,
	flush_red_code varchar,
	tran_count integer
);

-- CarparkLocalConfig
CREATE TABLE ck_carpark_local_config (
	id integer PRIMARY KEY,
	host_no varchar,
	host_use integer,
	net_mode integer,
	seq_prefix integer,
	server_host_port varchar,
	auth_info varchar,
	carpark_id integer,
	project_id integer,
	cloud_host_id varchar,
	cloud_carpark_sign_key varchar,
	hide_pwd varchar,
	carpark_deploy_type integer,
	org_id integer,
	host_type integer
);

-- CarparkLocalPassDataCache
CREATE TABLE ck_carpark_local_pass_data_cache (
	id bigint PRIMARY KEY,
	pass_save_data varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkMerchant
CREATE TABLE ck_carpark_merchant (
	id bigint PRIMARY KEY,
	merchant_no varchar,
	merchant_name varchar,
	merchant_type integer
);

-- CarparkMerchantCouponOrder
CREATE TABLE ck_carpark_merchant_coupon_order (
	id bigint PRIMARY KEY,
	coupon_order_no varchar,
	coupon_proj_no varchar,
	coupon_proj_name varchar,
	discount_method integer,
	discount_value integer,
	merchant_no varchar,
	merchant_name varchar,
	purchase_quantity integer,
	valid_date timestamp,
	pay_amount numeric(12,2),
	pay_time timestamp,
	pay_method integer,
	pay_scene integer,
	charge_org integer,
	pay_entry integer,
	remain_count integer,
	use_count integer,
	disable_count integer,
	update_counter integer,
	exhaustion_time timestamp,
	order_state integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkMerchantCouponProj
CREATE TABLE ck_carpark_merchant_coupon_proj (
	id bigint PRIMARY KEY,
	coupon_proj_no varchar,
	coupon_proj_name varchar,
	discount_method integer,
	discount_value integer,
	merchant_no varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkMerchantCouponRule
CREATE TABLE ck_carpark_merchant_coupon_rule (
	id bigint PRIMARY KEY,
	rule_no varchar,
	coupon_proj_no varchar,
	purchase_quantity integer,
	purchase_amount numeric(12,2),
	valid_days integer,
	merchant_no varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkMerchantCouponUseRecord
CREATE TABLE ck_carpark_merchant_coupon_use_record (
	id bigint PRIMARY KEY,
	coupon_no varchar,
	coupon_order_no varchar,
	coupon_proj_no varchar,
	coupon_proj_name varchar,
	merchant_no varchar,
	merchant_name varchar,
	discount_method integer,
	discount_value integer,
	use_plate varchar,
	merchant_phone_no varchar,
	merchant_user_name varchar,
	use_time timestamp,
	area_no varchar,
	enter_time timestamp,
	enter_record_no varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	order_created_time timestamp
);

-- CarparkMerchantUser
CREATE TABLE ck_carpark_merchant_user (
	id bigint PRIMARY KEY,
	user_no varchar,
	user_name varchar,
	merchant_no varchar
);

-- CarparkOperationLog
CREATE TABLE ck_carpark_operation_log (
	id bigint PRIMARY KEY,
	op_cat integer,
	op_type integer,
	op_des varchar,
	op_time timestamp,
	op_user_code varchar,
	op_user_name varchar,
	carpark_id integer,
	project_id integer,
	record_no varchar
);

-- CarparkOrderScanPayRefund
CREATE TABLE ck_carpark_order_scan_pay_refund (
	id bigint PRIMARY KEY,
	state integer
);

-- CarparkPassDiscount
CREATE TABLE ck_carpark_pass_discount (
	id bigint PRIMARY KEY,
	discount_no varchar,
	discount_time timestamp,
	enter_record_no varchar,
	palte_number varchar,
	enter_time timestamp,
	passport_number varchar,
	medium_type integer,
	coupon_no varchar,
	coupon_order_no varchar,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_merchant_type integer,
	discount_merchant_no varchar,
	discount_merchant_name varchar,
	discount_method integer,
	discount_value integer,
	discount_value_des varchar,
	discount_source integer,
	operation_user_code varchar,
	operation_user_name varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer,
	discount_amount numeric(12,2),
	discount_duration integer
);

-- CarparkPassPermissionChannel
CREATE TABLE ck_carpark_pass_permission_channel_sync (
	id bigint PRIMARY KEY,
	pass_permission_no varchar,
	channel_no varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer,
	record_no varchar
);

-- CarparkPassPermission
CREATE TABLE ck_carpark_pass_permission_sync (
	id bigint PRIMARY KEY,
	pass_permission_no varchar,
	auth_type integer,
	auth_type_no varchar,
	auth_value integer,
	date_range_type integer,
	date_range_value varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkPassRecord
CREATE TABLE ck_carpark_pass_record (
	id bigint PRIMARY KEY,
	enter_record_no varchar,
	exit_record_no varchar,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_owner_no varchar,
	car_owner_name varchar,
	car_owner_addr varchar,
	area_no varchar,
	parent_area_no varchar,
	area_level integer,
	area_name varchar,
	pass_time timestamp,
	pass_plate varchar,
	pass_host_no varchar,
	pass_channel_no varchar,
	pass_duty_user_code varchar,
	pass_car_type_no varchar,
	plate_color varchar,
	car_logo varchar,
	car_color varchar,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	enter_car_type_no varchar,
	enter_car_type_name varchar,
	enter_default_car_type_no varchar,
	enter_passport_type_no varchar,
	enter_plate varchar,
	enter_plate_source integer,
	enter_obu_plate varchar,
	enter_reg_plate varchar,
	enter_plate_modify_time timestamp,
	enter_plate_modify_user_name varchar,
	enter_duty_no varchar,
	enter_host_no varchar,
	enter_host_name varchar,
	enter_duty_user_code varchar,
	enter_duty_user_name varchar,
	enter_lan_state integer,
	enter_car_pic varchar,
	enter_plate_pic varchar,
	enter_face_pic varchar,
	enter_remark varchar,
	enter_valid_date timestamp,
	enter_balance numeric(12,2),
	enter_job_sn varchar,
	exit_time timestamp,
	exit_channel_no varchar,
	exit_channel_name varchar,
	exit_car_type_no varchar,
	exit_car_type_name varchar,
	exit_default_car_type_no varchar,
	exit_plate varchar,
	exit_plate_source integer,
	exit_obu_plate varchar,
	exit_reg_plate varchar,
	exit_host_no varchar,
	exit_host_name varchar,
	exit_duty_no varchar,
	exit_duty_user_code varchar,
	exit_duty_user_name varchar,
	exit_lan_state integer,
	exit_car_pic varchar,
	exit_plate_pic varchar,
	exit_face_pic varchar,
	exit_remark varchar,
	exit_valid_date timestamp,
	exit_balance numeric(12,2),
	exit_fee_time_length integer,
	certificate_pic varchar,
	exit_should_charge numeric(12,2),
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	exit_fee_start_time timestamp,
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	already_paid_method integer,
	already_paid_scene integer,
	cash_pay numeric(12,2),
	deduct_money numeric(12,2),
	record_state integer,
	carpark_id integer,
	project_id integer,
	discount_times integer,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_merchant_type integer,
	discount_merchant_no varchar,
	discount_merchant_name varchar,
	take_plate_number varchar,
	take_enter_time timestamp,
	take_passport_type_no varchar,
	secret_free_payment integer,
	pass_state_value integer,
	discount_method integer,
	discount_value integer,
	discount_source integer,
	already_paid_times integer,
	already_paid_charge_org integer,
	already_paid_time timestamp,
	discount_time timestamp,
	remove_user_code varchar,
	remove_user_name varchar,
	remove_enter_time timestamp,
	remove_op_time timestamp,
	record_no varchar,
	visit_auth_no varchar,
	created_time timestamp,
	enter_car_body_pic varchar,
	enter_car_trail_pic varchar,
	exit_car_body_pic varchar,
	exit_car_trail_pic varchar,
	occupy_space_reg_no varchar,
	occupy_plate varchar,
	occupy_end_time timestamp,
	occupy_passport_type_no varchar,
	change_plate varchar,
	change_enter_time timestamp,
	change_pass_type_no varchar,
	has_unpaid_order integer,
	remark_data varchar
);

-- CarparkPassSelfPay
CREATE TABLE ck_carpark_pass_self_pay (
	id bigint PRIMARY KEY,
	paid_amount numeric(12,2),
	paid_method integer,
	pay_scene integer,
	charge_org integer,
	pay_entry integer,
	paid_time timestamp,
	plan_leave_time timestamp,
	passport_number varchar,
	medium_type integer,
	enter_time timestamp,
	charge_start_time timestamp,
	plate_number varchar,
	enter_record_no varchar,
	should_charge numeric(12,2),
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	charge_time_length integer,
	cloud_order_no varchar,
	charge_record_no varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer,
	duty_no varchar,
	discounts_json varchar,
	exit_time timestamp,
	exit_record_no varchar,
	enter_pay integer
);

-- CarparkPassport
CREATE TABLE ck_carpark_passport_sync (
	id bigint PRIMARY KEY,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	register_plate varchar,
	surface_number varchar,
	vehicle_number varchar,
	parking_space_no varchar,
	space_reg_no varchar,
	ic_key varchar,
	ic_sector varchar,
	ic_as_id integer,
	passport_type_no varchar,
	car_type_no varchar,
	car_owner_no varchar,
	car_color varchar,
	car_logo varchar,
	passport_state integer,
	start_date timestamp,
	stop_date timestamp,
	valid_date timestamp,
	deadline timestamp,
	remain_hours integer,
	number_times integer,
	balance numeric(12,2),
	cash_pledge numeric(12,2),
	forbid_online_pay integer,
	reg_source integer,
	reg_time timestamp,
	remark varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkPassportType
CREATE TABLE ck_carpark_passport_type_sync (
	id bigint PRIMARY KEY,
	passport_type_no varchar,
	passport_type_name varchar,
	passport_type_number integer,
	pass_type integer,
	use_muti_car integer,
	use_issuer integer,
	can_del integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkPlateCarType
CREATE TABLE ck_carpark_plate_car_type (
	id bigint PRIMARY KEY,
	plate_number varchar,
	car_type_no varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkPresenceRecord
CREATE TABLE ck_carpark_presence_record (
	id bigint PRIMARY KEY,
	enter_record_no varchar,
	exit_record_no varchar,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_owner_no varchar,
	car_owner_name varchar,
	car_owner_addr varchar,
	area_no varchar,
	parent_area_no varchar,
	area_level integer,
	area_name varchar,
	pass_time timestamp,
	pass_plate varchar,
	pass_host_no varchar,
	pass_channel_no varchar,
	pass_duty_user_code varchar,
	pass_car_type_no varchar,
	plate_color varchar,
	car_logo varchar,
	car_color varchar,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	enter_car_type_no varchar,
	enter_car_type_name varchar,
	enter_default_car_type_no varchar,
	enter_passport_type_no varchar,
	enter_plate varchar,
	enter_plate_source integer,
	enter_obu_plate varchar,
	enter_reg_plate varchar,
	enter_plate_modify_time timestamp,
	enter_plate_modify_user_name varchar,
	enter_duty_no varchar,
	enter_host_no varchar,
	enter_host_name varchar,
	enter_duty_user_code varchar,
	enter_duty_user_name varchar,
	enter_lan_state integer,
	enter_car_pic varchar,
	enter_plate_pic varchar,
	enter_face_pic varchar,
	enter_remark varchar,
	enter_valid_date timestamp,
	enter_balance numeric(12,2),
	enter_job_sn varchar,
	exit_time timestamp,
	exit_channel_no varchar,
	exit_channel_name varchar,
	exit_car_type_no varchar,
	exit_car_type_name varchar,
	exit_default_car_type_no varchar,
	exit_plate varchar,
	exit_plate_source integer,
	exit_obu_plate varchar,
	exit_reg_plate varchar,
	exit_host_no varchar,
	exit_host_name varchar,
	exit_duty_no varchar,
	exit_duty_user_code varchar,
	exit_duty_user_name varchar,
	exit_lan_state integer,
	exit_car_pic varchar,
	exit_plate_pic varchar,
	exit_face_pic varchar,
	exit_remark varchar,
	exit_valid_date timestamp,
	exit_balance numeric(12,2),
	exit_fee_time_length integer,
	certificate_pic varchar,
	exit_should_charge numeric(12,2),
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	exit_fee_start_time timestamp,
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	already_paid_method integer,
	already_paid_scene integer,
	cash_pay numeric(12,2),
	deduct_money numeric(12,2),
	record_state integer,
	carpark_id integer,
	project_id integer,
	discount_times integer,
	discount_project_no varchar,
	discount_project_name varchar,
	discount_merchant_type integer,
	discount_merchant_no varchar,
	discount_merchant_name varchar,
	take_plate_number varchar,
	take_enter_time timestamp,
	take_passport_type_no varchar,
	secret_free_payment integer,
	pass_state_value integer,
	discount_method integer,
	discount_value integer,
	discount_source integer,
	already_paid_times integer,
	already_paid_charge_org integer,
	already_paid_time timestamp,
	discount_time timestamp,
	remove_user_code varchar,
	remove_user_name varchar,
	remove_enter_time timestamp,
	remove_op_time timestamp,
	record_no varchar,
	visit_auth_no varchar,
	created_time timestamp,
	enter_car_body_pic varchar,
	enter_car_trail_pic varchar,
	exit_car_body_pic varchar,
	exit_car_trail_pic varchar,
	occupy_space_reg_no varchar,
	occupy_plate varchar,
	occupy_end_time timestamp,
	occupy_passport_type_no varchar,
	change_plate varchar,
	change_enter_time timestamp,
	change_pass_type_no varchar,
	has_unpaid_order integer,
	remark_data varchar
);

-- CarparkQueryFee
CREATE TABLE ck_carpark_query_fee (
	id bigint PRIMARY KEY,
	query_time timestamp,
	plate_number varchar,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_type_no varchar,
	car_type_name varchar,
	enter_record_no varchar,
	enter_time timestamp,
	exit_record_no varchar,
	exit_time timestamp,
	enter_pay integer,
	charge_start_time timestamp,
	charge_time_length integer,
	should_charge numeric(12,2),
	actual_charge_amount numeric(12,2),
	discount_money numeric(12,2),
	already_paid numeric(12,2),
	period_multi_start timestamp,
	period_multi_received numeric(12,2),
	period_multi_free numeric(12,2),
	next_period_multi_start timestamp,
	next_period_multi_cur numeric(12,2),
	discounts_json varchar,
	duty_no varchar,
	host_no varchar,
	host_name varchar,
	tran_area_no varchar,
	tran_area_name varchar,
	tran_channel_no varchar,
	tran_channel_name varchar,
	tran_user_no varchar,
	tran_user_name varchar,
	operate_user_code varchar,
	operate_user_name varchar,
	carpark_id integer,
	project_id integer
);

-- CarparkRechargeRule
CREATE TABLE ck_carpark_recharge_rule_sync (
	id bigint PRIMARY KEY,
	recharge_rule_no varchar,
	passport_type_no varchar,
	car_type_no varchar,
	recharge_quantity integer,
	recharge_unit integer,
	charge_amount numeric(12,2),
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkRegplateRecord
CREATE TABLE ck_carpark_regplate_record (
	id bigint PRIMARY KEY,
	reg_no varchar,
	camera_no varchar,
	camera_reg_time bigint,
	reg_time timestamp,
	channel_no varchar,
	host_no varchar,
	plate_number varchar,
	plate_color varchar,
	plate_type varchar,
	plate_confi varchar,
	plate_judge varchar,
	car_color varchar,
	car_dir varchar,
	car_logo varchar,
	car_speed varchar,
	car_type varchar,
	trigger_method integer,
	big_pic_path varchar,
	small_pic_path varchar,
	carpark_id integer,
	project_id integer
);

-- CarparkRolePermission
CREATE TABLE ck_carpark_role_permission_sync (
	id bigint PRIMARY KEY,
	role_no varchar,
	permission_no varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkRole
CREATE TABLE ck_carpark_role_sync (
	id bigint PRIMARY KEY,
	role_no varchar,
	role_name varchar,
	can_del integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkSenselessPay
CREATE TABLE ck_carpark_senseless_pay (
	id bigint PRIMARY KEY,
	plate_number varchar,
	contract_type integer,
	credit_support integer,
	enter_time timestamp,
	created_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkSpaceTypeDefine
CREATE TABLE ck_carpark_space_type_define_sync (
	id bigint PRIMARY KEY,
	space_type_no varchar,
	passport_type_no varchar,
	car_type_no varchar,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkSpaceTypeQuantity
CREATE TABLE ck_carpark_space_type_quantity_sync (
	id bigint PRIMARY KEY,
	space_type_no varchar,
	area_no varchar,
	quantity integer,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkSpaceType
CREATE TABLE ck_carpark_space_type_sync (
	id bigint PRIMARY KEY,
	space_type_no varchar,
	space_type_name varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkSpecialDate
CREATE TABLE ck_carpark_special_date_sync (
	id bigint PRIMARY KEY,
	special_date timestamp,
	date_type integer,
	remark varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkStrategy
CREATE TABLE ck_carpark_strategy_sync (
	id bigint PRIMARY KEY,
	strategy_name varchar,
	strategy_value varchar,
	area_no varchar,
	channel_no varchar,
	passport_type_no varchar,
	car_type_no varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- Carpark
CREATE TABLE ck_carpark_sync (
	id integer PRIMARY KEY,
	carpark_name varchar,
	lan_sign_key varchar,
	cloud_carpark_id varchar,
	cloud_carpark_sign_key varchar,
	valid_date varchar,
	created_time timestamp,
	last_updated_time timestamp,
	project_id integer,
	bind_cloud integer,
	cartype_script varchar,
	data_sign varchar
);

-- CarparkTranConfig
CREATE TABLE ck_carpark_tran_config (
	id bigint PRIMARY KEY,
	tran_config_type integer,
	tran_config_key integer,
	tran_config_value varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkTransaction
CREATE TABLE ck_carpark_transaction (
	id bigint PRIMARY KEY,
	tansaction_no varchar,
	tran_type integer,
	service_type integer,
	plate_number varchar,
	passport_no varchar,
	passport_number varchar,
	medium_type integer,
	pass_type integer,
	passport_type_no varchar,
	passport_type_name varchar,
	car_type_no varchar,
	car_type_name varchar,
	order_no varchar,
	tran_money numeric(12,2),
	tran_time timestamp,
	pay_method integer,
	pay_scene integer,
	charge_org integer,
	pay_entry integer,
	tran_area_no varchar,
	tran_area_name varchar,
	tran_channel_no varchar,
	tran_channel_name varchar,
	tran_user_no varchar,
	tran_user_name varchar,
	enter_record_no varchar,
	enter_time timestamp,
	operate_user_code varchar,
	operate_user_name varchar,
	balance_before numeric(12,2),
	recharge_money numeric(12,2),
	balance numeric(12,2),
	valid_date_before timestamp,
	start_date timestamp,
	end_date timestamp,
	tran_quantity integer,
	tran_unit integer,
	tran_des varchar,
	should_charge numeric(12,2),
	discount_money numeric(12,2),
	goods_no varchar,
	goods_name varchar,
	host_no varchar,
	host_name varchar,
	duty_no varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer,
	exit_time timestamp,
	already_paid numeric(12,2),
	period_multi_free numeric(12,2),
	invoice_status integer,
	invoice_cloud_no varchar
);

-- CarparkUser
CREATE TABLE ck_carpark_user_sync (
	id bigint PRIMARY KEY,
	user_code varchar,
	user_name varchar,
	user_phone varchar,
	password varchar,
	role_no varchar,
	user_state integer,
	can_del integer,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkVisitAuthRecord
CREATE TABLE ck_carpark_visit_auth_record (
	id bigint PRIMARY KEY,
	visit_auth_no varchar,
	passport_type_no varchar,
	passport_type_name varchar,
	auth_times integer,
	pass_times integer,
	plate_number varchar,
	visit_date date,
	visit_begin_time timestamp,
	visit_end_time timestamp,
	visit_area_no varchar,
	visit_area_name varchar,
	visit_name varchar,
	visit_phone varchar,
	visit_id_no varchar,
	visit_company varchar,
	visit_reason varchar,
	recep_name varchar,
	recep_phone varchar,
	recep_company varchar,
	remark varchar,
	status integer,
	op_user_code varchar,
	op_user_name varchar,
	stype integer,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- CarparkVisitAuth
CREATE TABLE ck_carpark_visit_auth_sync (
	id bigint PRIMARY KEY,
	visit_auth_no varchar,
	passport_type_no varchar,
	passport_type_name varchar,
	auth_times integer,
	pass_times integer,
	plate_number varchar,
	visit_date date,
	visit_begin_time timestamp,
	visit_end_time timestamp,
	visit_area_no varchar,
	visit_area_name varchar,
	visit_name varchar,
	visit_phone varchar,
	visit_id_no varchar,
	visit_company varchar,
	visit_reason varchar,
	recep_name varchar,
	recep_phone varchar,
	recep_company varchar,
	remark varchar,
	status integer,
	op_user_code varchar,
	op_user_name varchar,
	stype integer,
	enter_time timestamp,
	enter_channel_no varchar,
	enter_channel_name varchar,
	created_time timestamp,
	last_updated_time timestamp,
	carpark_id integer,
	project_id integer
);

-- LAN sync: the change log that the server serves to its clients (DataSyncServlet,
-- CarparkSyncTableDataAction), written by the triggers on the *_sync tables below, and each
-- table's position in the server's log on a client.
CREATE SEQUENCE ck_ddl_sync_log_seq;
CREATE TABLE ck_ddl_sync_log (
	id bigint PRIMARY KEY,
	table_name varchar,
	pk_value bigint,
	op_type varchar(1),
	op_time timestamp
);

CREATE TABLE ck_ddl_sync_table_log (
	table_name varchar PRIMARY KEY,
	latest_sync_log_id bigint,
	latest_sync_log_time timestamp
);

-- Cloud sync: the changes that CloudSyncDataJob uploads, written by the triggers on the tables it
-- syncs and by its own first queueing; the state of that queueing per table and cloud carpark;
-- the pictures already uploaded.
CREATE SEQUENCE ck_cloud_ddl_sync_log_seq;
CREATE TABLE ck_cloud_ddl_sync_log (
	id bigint PRIMARY KEY,
	table_name varchar,
	pk_value bigint,
	op_type varchar(1),
	op_time timestamp,
	op_service varchar
);

CREATE TABLE ck_cloud_sync_table (
	id bigint PRIMARY KEY,
	table_name varchar,
	cloud_id varchar,
	state integer
);

CREATE TABLE ck_cloud_upload_pic (
	id bigint PRIMARY KEY,
	pic_path varchar,
	upload_time timestamp,
	remote_server_path varchar
);

-- Logs a change of a row: I (insert), U (update) or D (delete) with the row's id.
CREATE OR REPLACE FUNCTION ck_ddl_sync_log_trigger() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'DELETE' THEN
		INSERT INTO ck_ddl_sync_log (id, table_name, pk_value, op_type, op_time)
		VALUES (nextval('ck_ddl_sync_log_seq'), TG_TABLE_NAME, OLD.id, 'D', localtimestamp);
		RETURN OLD;
	END IF;
	INSERT INTO ck_ddl_sync_log (id, table_name, pk_value, op_type, op_time)
	VALUES (nextval('ck_ddl_sync_log_seq'), TG_TABLE_NAME, NEW.id, substr(TG_OP, 1, 1), localtimestamp);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION ck_cloud_ddl_sync_log_trigger() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'DELETE' THEN
		INSERT INTO ck_cloud_ddl_sync_log (id, table_name, pk_value, op_type, op_time)
		VALUES (nextval('ck_cloud_ddl_sync_log_seq'), TG_TABLE_NAME, OLD.id, 'D', localtimestamp);
		RETURN OLD;
	END IF;
	INSERT INTO ck_cloud_ddl_sync_log (id, table_name, pk_value, op_type, op_time)
	VALUES (nextval('ck_cloud_ddl_sync_log_seq'), TG_TABLE_NAME, NEW.id, substr(TG_OP, 1, 1), localtimestamp);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_area_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_attribute_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_car_owner_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_car_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_area_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_equipment_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_segment_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_time_len_range_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_date_range_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_discount_project_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_equipment_config_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_equipment_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_host_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_pass_permission_channel_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_pass_permission_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_passport_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_passport_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_recharge_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_role_permission_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_role_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_define_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_quantity_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_special_date_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_strategy_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_user_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();
CREATE TRIGGER ck_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_visit_auth_sync FOR EACH ROW EXECUTE PROCEDURE ck_ddl_sync_log_trigger();

CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_host_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_user_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_role_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_role_permission_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_area_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_area_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_equipment_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_equipment_config_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_channel_equipment_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_passport_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_car_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_attribute_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_strategy_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_special_date_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_define_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_space_type_quantity_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_pass_permission_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_date_range_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_pass_permission_channel_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_recharge_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_segment_rule_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_charge_time_len_range_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_passport_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_car_owner_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_discount_project_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant_user FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant_coupon_proj FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant_coupon_rule FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_presence_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_duty_number FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant_coupon_order FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_discount_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_illegal_pass_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_cancel_pass_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_transaction FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_merchant_coupon_use_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_pass_record FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_operation_log FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();
CREATE TRIGGER ck_cloud_ddl_sync_log_trg AFTER INSERT OR UPDATE OR DELETE ON ck_carpark_visit_auth_sync FOR EACH ROW EXECUTE PROCEDURE ck_cloud_ddl_sync_log_trigger();

--@version 2

-- CarparkCarOwner: the owner attributes that CarparkAttribute (type 8) defines, and the remark.
ALTER TABLE ck_carpark_car_owner_sync ADD COLUMN attribute1 varchar, ADD COLUMN attribute2 varchar, ADD COLUMN attribute3 varchar,
	ADD COLUMN attribute4 varchar, ADD COLUMN attribute5 varchar, ADD COLUMN attribute6 varchar, ADD COLUMN attribute7 varchar,
	ADD COLUMN attribute8 varchar, ADD COLUMN attribute9 varchar, ADD COLUMN attribute10 varchar, ADD COLUMN remark varchar;
