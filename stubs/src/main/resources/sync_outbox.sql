-- Outbox of the sync service stand-in (see README, stubs/): one row per delivered recorded
-- statement. The setup script loads it into trexone_data, the database of the config's URL.
CREATE TABLE IF NOT EXISTS SYNC_OUTBOX (
  outbox_id           BIGINT AUTO_INCREMENT PRIMARY KEY,
  trans_id            BIGINT NOT NULL,
  target_facility_num BIGINT NOT NULL,
  service_name        VARCHAR(200),
  method_name         VARCHAR(100),
  trans_type          VARCHAR(10),
  is_staged           CHAR(1),
  stmt_position       INT NOT NULL,
  sql_text            TEXT,
  bind_values         TEXT,
  transaction_flag    VARCHAR(10),
  create_date         TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
