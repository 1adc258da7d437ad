#!/usr/bin/env bash
# Installs MariaDB when missing, starts it on localhost:3306 with its data under /tmp,
# and creates the schema, user and PATIENT table. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=/tmp/global-match-db
SOCK=$DATA/mysqld.sock

if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin --socket=$SOCK ping >/dev/null 2>&1; then
	mkdir -p $DATA
	# lower_case_table_names=1 makes PATIENT and patient one table, as on Windows
	cat > $DATA/my.cnf <<CNF
[mariadbd]
datadir=$DATA/data
socket=$SOCK
port=3306
bind-address=127.0.0.1
lower_case_table_names=1
user=root
CNF
	if [ ! -d $DATA/data/mysql ]; then
		mariadb-install-db --defaults-file=$DATA/my.cnf >$DATA/install.log
	fi
	nohup mariadbd --defaults-file=$DATA/my.cnf >$DATA/server.log 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --socket=$SOCK ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

mariadb --socket=$SOCK -u root < src/main/resources/schema.sql
echo "MariaDB is up on localhost:3306"
