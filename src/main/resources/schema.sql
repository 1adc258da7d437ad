-- Database, user and PATIENT table for both programs (MySQL / MariaDB).
CREATE DATABASE IF NOT EXISTS globalmatch;
CREATE USER IF NOT EXISTS 'globalmatch'@'localhost' IDENTIFIED BY 'match-pass';
-- The programs connect with sslMode=REQUIRED; the account takes no other connection.
ALTER USER 'globalmatch'@'localhost' REQUIRE SSL;
GRANT ALL PRIVILEGES ON globalmatch.* TO 'globalmatch'@'localhost';

USE globalmatch;

-- The primary key lets the match process update GLOBAL_ID through its five selected keys.
CREATE TABLE IF NOT EXISTS patient (
	GLOBAL_ID VARCHAR(20),
	siteid VARCHAR(120),
	projectid VARCHAR(120),
	PIDHASH VARCHAR(120) NOT NULL,
	fnamelnamedobssn VARCHAR(120) NOT NULL,
	lnamefnamedobssn VARCHAR(120) NOT NULL,
	fnamelnamedob VARCHAR(120),
	lnamefnamedob VARCHAR(120),
	fnamelnameTdobssn VARCHAR(120) NOT NULL,
	fnamelnameTdob VARCHAR(120),
	fname3lnamedobssn VARCHAR(120),
	fname3lnamedob VARCHAR(120),
	fnamelnamedobDssn VARCHAR(120) NOT NULL,
	fnamelnamedobYssn VARCHAR(120) NOT NULL,
	exception_flg VARCHAR(20),
	PRIMARY KEY (fnamelnamedobssn, lnamefnamedobssn, fnamelnameTdobssn, fnamelnamedobDssn,
		fnamelnamedobYssn, PIDHASH),
	INDEX match1 (fnamelnamedobssn, lnamefnamedobssn, fnamelnameTdobssn, fnamelnamedobDssn,
		fnamelnamedobYssn)
);
