-- Database, tables and user that DashboardUtil.addResultInDB connects to and writes.
-- Load as the database's root user; loading it again keeps the rows.
CREATE DATABASE IF NOT EXISTS test_dashboard;
USE test_dashboard;

CREATE TABLE IF NOT EXISTS Sprint (
  sprint_id INT AUTO_INCREMENT PRIMARY KEY,
  sprint_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS Sprint_Result (
  sprint_id INT NOT NULL,
  build_name VARCHAR(255),
  release_name VARCHAR(255),
  enviornment_name VARCHAR(255),
  browser_name VARCHAR(255),
  platform_name VARCHAR(255),
  resolution_value VARCHAR(255),
  total_tc INT,
  pass_tc INT,
  fail_tc INT,
  skip_tc INT
);

-- The code connects over TCP to localhost; the server sees that as localhost or 127.0.0.1.
CREATE USER IF NOT EXISTS 'test_dashboard'@'localhost' IDENTIFIED BY '<DB_PASSWORD>';
CREATE USER IF NOT EXISTS 'test_dashboard'@'127.0.0.1' IDENTIFIED BY '<DB_PASSWORD>';
GRANT ALL PRIVILEGES ON test_dashboard.* TO 'test_dashboard'@'localhost';
GRANT ALL PRIVILEGES ON test_dashboard.* TO 'test_dashboard'@'127.0.0.1';
