-- The tables of the MPay API part, read by ParkingMPayApiService through
-- JdbcSqlExecutor.checkAndUpdateDatabaseStruct (prefix "ck": the version of this file is kept in
-- ck_dbsql_version). Each --@version block runs once.

--@version 1

-- ck_mpayapi_push_seq feeds the ids of the push queue.
CREATE SEQUENCE ck_mpayapi_push_seq;

-- MPayApiPushQueue
CREATE TABLE ck_mpayapi_push_queue (
	id bigint PRIMARY KEY,
	push_path varchar,
	push_data varchar,
	host_no varchar,
	created_time timestamp,
	carpark_id integer,
	project_id integer
);

