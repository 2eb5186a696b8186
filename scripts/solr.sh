#!/usr/bin/env bash
# Starts Solr 4.7.2 (the war under jetty-runner) in cloud mode with its embedded ZooKeeper on
# localhost:${SOLR_PORT:-8983} (ZooKeeper on that port + 1000), on a fresh copy of 004_plugins/solr-home
# under target/solr/, with the plugin jars (stubs, 001_common, 004_plugins from their target/ folders, as
# `mvn install` leaves them, and the outside jars they need) in its lib/; waits until Solr answers.
# `scripts/solr.sh stop` stops it. Maven fetches the war, jetty-runner and the jars (scripts/solr-deps.xml).
set -euo pipefail
cd "$(dirname "$0")/.."

PORT="${SOLR_PORT:-8983}"
RUN="$PWD/target/solr"
SOLR_HOME="$RUN/home-$PORT"
PID="$RUN/solr-$PORT.pid"
LOG="$RUN/solr-$PORT.log"

stop() {
	if [ -f "$PID" ]; then
		local pid
		pid="$(cat "$PID")"
		if kill "$pid" 2>/dev/null; then
			for _ in $(seq 1 30); do
				kill -0 "$pid" 2>/dev/null || break
				sleep 1
			done
			kill -9 "$pid" 2>/dev/null || true
			echo "solr.sh: Solr on port $PORT stopped"
		fi
		rm -f "$PID"
	fi
	rm -rf "$SOLR_HOME/zoo_data"
}

answers() { curl -sf "http://localhost:$PORT/solr/searchlog/admin/ping" >/dev/null 2>&1; }

if [ "${1:-}" = "stop" ]; then
	stop
	exit 0
fi
stop
if curl -s -o /dev/null "http://localhost:$PORT/"; then
	echo "solr.sh: port $PORT is taken (choose another with SOLR_PORT)" >&2
	exit 1
fi

mvn -B -q -f scripts/solr-deps.xml dependency:copy

rm -rf "$SOLR_HOME"
cp -r 004_plugins/solr-home "$SOLR_HOME"
mkdir -p "$SOLR_HOME/lib"
cp "$RUN"/lib/*.jar "$SOLR_HOME/lib/"
for m in stubs 001_common 004_plugins; do
	if ls "$m"/target/"$m"-*.jar >/dev/null 2>&1; then
		cp "$m"/target/"$m"-*.jar "$SOLR_HOME/lib/"
	else
		echo "solr.sh: $m/target has no jar (run mvn -DskipTests install first)" >&2
	fi
done

# setsid: Solr outlives this script and the shell that ran it
setsid java -Dlog4j.configuration="file:$SOLR_HOME/log4j.properties" -Dsolr.solr.home="$SOLR_HOME" \
	-Djetty.port="$PORT" -DzkRun -Dbootstrap_conf=true -DnumShards=1 \
	-cp "$(ls "$RUN"/jetty-runner-*.jar):$RUN/logging/*" \
	org.eclipse.jetty.runner.Runner --port "$PORT" --path /solr "$(ls "$RUN"/solr-*.war)" \
	>"$LOG" 2>&1 < /dev/null &
echo $! > "$PID"

for _ in $(seq 1 120); do
	answers && break
	kill -0 "$(cat "$PID")" 2>/dev/null || break
	sleep 1
done
if ! answers; then
	tail -n 40 "$LOG" >&2
	echo "solr.sh: Solr did not answer, see $LOG" >&2
	stop
	exit 1
fi
echo "solr.sh: Solr answers on http://localhost:$PORT/solr (ZooKeeper localhost:$((PORT + 1000)), home $SOLR_HOME)"
