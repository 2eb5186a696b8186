#!/usr/bin/env bash
# The one test command: builds every module, starts what the tests need, runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -DskipTests install
bash scripts/solr.sh
bash scripts/mariadb.sh
mvn -B test -Dsolr.url="http://localhost:${SOLR_PORT:-8983}/solr" -Dzk.host="localhost:$((${SOLR_PORT:-8983} + 1000))"
