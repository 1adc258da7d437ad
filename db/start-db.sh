#!/usr/bin/env bash
# Installs MariaDB when missing, starts it on localhost:3306 with its data under /tmp and TLS
# from a self-signed certificate, and creates the schema, user and PATIENT table. Safe to run
# again.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=/tmp/global-match-db
SOCK=$DATA/mysqld.sock

if ! command -v mariadbd >/dev/null || ! command -v openssl >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server openssl
fi

# a server started earlier without TLS is stopped, to start again below with it
if [ "$(mariadb --socket=$SOCK -u root -N -e 'SELECT @@have_ssl' 2>/dev/null)" = DISABLED ]; then
	mariadb-admin --socket=$SOCK -u root shutdown
fi

if ! mariadb-admin --socket=$SOCK ping >/dev/null 2>&1; then
	mkdir -p $DATA
	if [ ! -f $DATA/server-key.pem ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
			-keyout $DATA/server-key.pem -out $DATA/server-cert.pem 2>/dev/null
	fi
	# lower_case_table_names=1 makes PATIENT and patient one table, as on Windows
	cat > $DATA/my.cnf <<CNF
[mariadbd]
datadir=$DATA/data
socket=$SOCK
port=3306
bind-address=127.0.0.1
lower_case_table_names=1
user=root
ssl_cert=$DATA/server-cert.pem
ssl_key=$DATA/server-key.pem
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
