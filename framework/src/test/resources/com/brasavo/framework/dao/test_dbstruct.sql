--@version 1
CREATE TABLE t_car (
	id BIGINT PRIMARY KEY,
	plate VARCHAR(20),
	fee NUMERIC(10,2),
	enter_time TIMESTAMP
);
CREATE SEQUENCE t_seq;
--@version 2 data
INSERT INTO t_car (id, plate) VALUES (1000, 'SEED');
CREATE FUNCTION t_car_touch() RETURNS trigger AS $$
BEGIN
	NEW.plate := upper(NEW.plate);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;
