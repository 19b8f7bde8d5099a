-- MariaDB stand-in for the Oracle objects that the prescriber batch reads (see README). setup-db.sh
-- loads it. The CSCSTG views are plain tables here.
CREATE DATABASE IF NOT EXISTS CSCSTG;
CREATE DATABASE IF NOT EXISTS trexone_data;

CREATE TABLE IF NOT EXISTS CSCSTG.V_X_PPRESCRIBER (
  prescriber_num BIGINT, status VARCHAR(10), inactivity_code VARCHAR(10),
  pref_generic_if_avail VARCHAR(1), pref_therapeutic_sub VARCHAR(1), contact_method_num BIGINT,
  create_date DATETIME, sys_user BIGINT, datestamp DATETIME, source_code VARCHAR(10),
  on_hold VARCHAR(1), supv_prescriber_num BIGINT, inactive_status_date DATETIME,
  title_abbr VARCHAR(10), salutation_abbr VARCHAR(10), first_name VARCHAR(50), middle_name VARCHAR(50),
  last_name VARCHAR(50), name_suffix_abbr VARCHAR(10), gender_code VARCHAR(1),
  specialty_1 VARCHAR(10), specialty_2 VARCHAR(10), specialty_3 VARCHAR(10),
  professional_activity VARCHAR(10), deceased_date DATETIME, prescriber_type VARCHAR(10),
  preferred_contact_method BIGINT, specialty_4 VARCHAR(10), specialty_5 VARCHAR(10),
  birth_date DATETIME, social_security_num VARCHAR(11), phone_number_1 VARCHAR(20), ext_1 VARCHAR(10),
  cutout_facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS CSCSTG.V_X_PPRESCRIBER_MAP (
  prescriber_num_in BIGINT, prescriber_num_out BIGINT, datestamp DATETIME,
  cutout_facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS CSCSTG.V_X_PPRESCRIBER_ADDRESS (
  prescriber_address_num BIGINT, prescriber_num BIGINT, status VARCHAR(10), is_default VARCHAR(1),
  email_address VARCHAR(100), web_address VARCHAR(100), primary_contact_title VARCHAR(30),
  primary_contact_last_name VARCHAR(50), primary_contact_middle_name VARCHAR(50),
  primary_contact_first_name VARCHAR(50), sys_user BIGINT, datestamp DATETIME,
  prescriber_location VARCHAR(30), source_code VARCHAR(10), practice_name VARCHAR(100),
  drug_schedule VARCHAR(30), address_type_code VARCHAR(10), contact_method_num BIGINT,
  central_id BIGINT, batch_update_id BIGINT, address1 VARCHAR(100), address2 VARCHAR(100),
  ext VARCHAR(10), zipcode VARCHAR(10), ctry_code VARCHAR(3), state_code VARCHAR(3),
  county VARCHAR(50), city VARCHAR(50), post_office VARCHAR(50), phone_number_1 VARCHAR(20),
  ext_1 VARCHAR(10), phone_number_2 VARCHAR(20), ext_2 VARCHAR(10), phone_number_3 VARCHAR(20),
  ext_3 VARCHAR(10), fax_number_1 VARCHAR(20), fax_number_2 VARCHAR(20), gateway_id VARCHAR(30),
  active_start_date DATETIME, active_end_date DATETIME, service_level BIGINT,
  is_ppi_enabled VARCHAR(1), create_date DATETIME,
  cutout_facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS CSCSTG.V_X_PPRESCRIBER_ADDRESS_MAP (
  prescriber_address_num_in BIGINT, prescriber_address_num_out BIGINT, datestamp DATETIME,
  cutout_facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS CSCSTG.V_X_PPRESCRIBER_ID (
  prescriber_id_num BIGINT, prescriber_num BIGINT, prescriber_address_num BIGINT,
  create_date DATETIME, sys_user BIGINT, datestamp DATETIME, id_type VARCHAR(10),
  id_text VARCHAR(50), id_suffix VARCHAR(10), ctry_code VARCHAR(3), state_code VARCHAR(3),
  status VARCHAR(10), effective_date DATETIME, expiration_date DATETIME, source_code VARCHAR(10),
  use_for_billing VARCHAR(1),
  cutout_facility_num BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS trexone_data.ESV_DELTA_HISTORY (
  delta_id BIGINT PRIMARY KEY, is_current CHAR(1)
);

CREATE TABLE IF NOT EXISTS trexone_data.pprescriber_id_del (
  prescriber_id_num BIGINT, delta_id BIGINT, facility_num BIGINT
);

CREATE TABLE IF NOT EXISTS trexone_data.pprescriber_address_del (
  prescriber_num BIGINT, prescriber_address_num BIGINT, delta_id BIGINT, facility_num BIGINT
);

CREATE TABLE IF NOT EXISTS trexone_data.esv_prescriber_addr_merge_log (
  prescriber_num BIGINT, surviour_address_num BIGINT, non_surviour_address_num BIGINT,
  delta_id BIGINT, error_msg VARCHAR(4000), datestamp DATETIME
);

CREATE TABLE IF NOT EXISTS trexone_data.pprescriber_facility (
  prescriber_num BIGINT, facility_num BIGINT
);
