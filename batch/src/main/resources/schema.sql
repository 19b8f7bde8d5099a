-- MariaDB stand-in for the Oracle objects that the batch library reads (see README). setup-db.sh
-- loads it; the config's URL makes trexone_data the connection's own schema.
CREATE DATABASE IF NOT EXISTS trexone;
CREATE DATABASE IF NOT EXISTS trexone_data;

CREATE TABLE IF NOT EXISTS trexone_data.facility (
  facility_num          BIGINT PRIMARY KEY,
  facility_id           VARCHAR(30),
  is_active             CHAR(1),
  is_active_replicating CHAR(1),
  timezone_id           VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS trexone_data.facility_queue (
  facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS trexone_data.SYNC_RULES (
  SERVICE_NAME     VARCHAR(200) NOT NULL,
  METHOD_NAME      VARCHAR(100) NOT NULL,
  TRANSACTION_FLAG VARCHAR(10)
);

CREATE SEQUENCE IF NOT EXISTS trexone.SQ_RECON_AUDIT;

-- Next value of the named sequence (NULL for a name it does not know).
CREATE OR REPLACE FUNCTION trexone.f_get_seq(seq_name VARCHAR(128)) RETURNS BIGINT
  RETURN CASE seq_name WHEN 'SQ_RECON_AUDIT' THEN NEXTVAL(trexone.SQ_RECON_AUDIT) END;
