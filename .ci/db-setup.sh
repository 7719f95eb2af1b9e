#!/usr/bin/env bash
# Installs (only what is missing) and starts the test databases on Debian, as root, without systemd:
# MariaDB on 127.0.0.1:3306 and PostgreSQL on 127.0.0.1:5432, each with user gdtest / password gdtest
# and database gdtest; the user may create and drop databases. Safe to run again.
set -euo pipefail

missing=()
dpkg -s mariadb-server >/dev/null 2>&1 || missing+=(mariadb-server)
dpkg -s postgresql >/dev/null 2>&1 || missing+=(postgresql)
if [ ${#missing[@]} -gt 0 ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update
	apt-get install -y "${missing[@]}"
fi

wait_for() { # name, command...
	local name=$1; shift
	for _ in $(seq 60); do
		"$@" >/dev/null 2>&1 && return 0
		sleep 1
	done
	echo "db-setup: $name does not answer" >&2
	exit 1
}

# MariaDB (Debian's default config listens on 127.0.0.1:3306)
if ! mysqladmin ping >/dev/null 2>&1; then
	setsid -w service mariadb start
fi
wait_for MariaDB mysqladmin -h127.0.0.1 -P3306 ping
mysql <<'SQL'
CREATE USER IF NOT EXISTS 'gdtest'@'localhost' IDENTIFIED BY 'gdtest';
CREATE USER IF NOT EXISTS 'gdtest'@'%' IDENTIFIED BY 'gdtest';
GRANT ALL ON *.* TO 'gdtest'@'localhost' WITH GRANT OPTION;
GRANT ALL ON *.* TO 'gdtest'@'%' WITH GRANT OPTION;
CREATE DATABASE IF NOT EXISTS gdtest;
SQL

# PostgreSQL: the newest installed version, cluster "main" (Debian's default listens on localhost:5432)
ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
hba=/etc/postgresql/$ver/main/pg_hba.conf
if ! grep -Eq '^host\s+all\s+all\s+127\.0\.0\.1/32\s+(md5|scram-sha-256)' "$hba"; then
	sed -i '1i host all all 127.0.0.1/32 scram-sha-256' "$hba"
	pg_lsclusters -h | grep -q "^$ver main .* online" && pg_ctlcluster "$ver" main reload
fi
pg_lsclusters -h | grep -q "^$ver main .* online" || setsid -w pg_ctlcluster "$ver" main start
wait_for PostgreSQL pg_isready -q -h 127.0.0.1 -p 5432
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE gdtest' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'gdtest')\gexec
ALTER ROLE gdtest LOGIN CREATEDB PASSWORD 'gdtest';
SELECT 'CREATE DATABASE gdtest OWNER gdtest' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'gdtest')\gexec
SQL
echo "db-setup: MariaDB and PostgreSQL ready (gdtest/gdtest)"
