#!/usr/bin/env bash
# Installs from Debian's packages what the tests and the programs need, and starts what is not
# running, on 127.0.0.1 only. Safe to run twice.
set -e
pkgs="memcached squid imagemagick graphicsmagick inotify-tools rsync fonts-wqy-zenhei"
missing=""
for p in $pkgs; do
	dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq
	apt-get install -y -qq --no-install-recommends $missing >/dev/null
fi

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# MariaDB (root, empty password, database test) and Redis normally run already; squid takes
# scripts/squid.conf.
up 3306 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
up 6379 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
up 11211 || memcached -d -u nobody -l 127.0.0.1 -p 11211 -m 64
up 3128 || squid -f "$(cd "$(dirname "$0")" && pwd)/squid.conf"

for port in 3306 6379 11211 3128; do
	for i in $(seq 1 30); do up $port && break; sleep 1; done
	up $port || { echo "services: nothing listens on 127.0.0.1:$port" >&2; exit 1; }
done
mysql -h 127.0.0.1 -u root -e "CREATE DATABASE IF NOT EXISTS test"
