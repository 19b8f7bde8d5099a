#!/usr/bin/env bash
# Sets up the MariaDB that stands in for the Oracle database (see README): starts the server where
# it isn't running (installing it where it is missing), creates the databases and the user of
# config/batch.properties, and loads the schema and the sync outbox. Existing rows stay.
set -euo pipefail
cd "$(dirname "$0")"

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -yq mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi

user=$(sed -n 's/^techrx\.id1=//p' config/batch.properties)
password=$(sed -n 's/^techrx\.pwd1=//p' config/batch.properties)

mysql -uroot <<SQL
source batch/src/main/resources/schema.sql
source prescriber/src/main/resources/schema.sql
USE trexone_data;
source stubs/src/main/resources/sync_outbox.sql
CREATE USER IF NOT EXISTS '$user'@'%';
ALTER USER '$user'@'%' IDENTIFIED BY '$password';
GRANT ALL ON trexone.* TO '$user'@'%';
GRANT ALL ON trexone_data.* TO '$user'@'%';
GRANT ALL ON CSCSTG.* TO '$user'@'%';
SQL
