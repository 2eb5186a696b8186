#!/usr/bin/env bash
# Starts MariaDB on localhost:3306 for the project: installs it from Debian's packages when missing,
# starts the server in the background when it does not answer, then creates the database `search`,
# the user `search` (password `search`) and the tables of 002_common (sql/*.sql). Safe to run again.
# Runs as root. Settings: DB_NAME, DB_USER, DB_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME="${DB_NAME:-search}"
DB_USER="${DB_USER:-search}"
DB_PASSWORD="${DB_PASSWORD:-search}"
SCHEMA_DIR=002_common/src/main/resources/sql
LOG=/var/log/mysql/mariadb-project.log

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	echo "mariadb.sh: installing mariadb-server"
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server mariadb-client
fi

answers() { mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; }

if ! answers; then
	echo "mariadb.sh: starting the server"
	mkdir -p /run/mysqld /var/log/mysql
	chown mysql:mysql /run/mysqld /var/log/mysql
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	# setsid: the server outlives this script and the shell that ran it
	setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >>"$LOG" 2>&1 < /dev/null &
	for _ in $(seq 1 60); do
		answers && break
		sleep 1
	done
	answers || { echo "mariadb.sh: the server did not answer, see $LOG" >&2; exit 1; }
fi

mariadb --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

for f in "$SCHEMA_DIR"/*.sql; do
	[ -e "$f" ] || continue
	mariadb --protocol=socket -uroot "$DB_NAME" < "$f"
done
echo "mariadb.sh: MariaDB answers on localhost:3306, database $DB_NAME ready"
