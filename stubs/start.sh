#!/usr/bin/env bash
# Starts the program (Main) on this machine with the stand-ins from stubs/: the MongoDB stand-in
# (MongoStandIn) on the host and port of MONGOURL, then Main with its folders under DATA.
# Usage: bash stubs/start.sh [startYear endYear]; Settings overrides go in JAVA_OPTS, e.g.
# JAVA_OPTS="-DUSPTSTARTIMPORT=NO" (they win over the ones below).
set -e
cd "$(dirname "$0")/.."
DATA=${DATA:-$PWD/data}
mkdir -p "$DATA/wos" "$DATA/patents"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:target/test-classes:$(cat target/classpath.txt)
java -cp "$CP" $JAVA_OPTS MongoStandIn &
trap 'kill $!' EXIT
sleep 2
java -cp "$CP" -DPATHTOWOSFILES="$DATA/wos" -DPATHTODOWNLOADPATENTS="$DATA/patents" \
    -DPATHTOCPCFILES="$DATA/cpc" -DPATHTOCROMEDRIVER=/usr/bin/chromedriver $JAVA_OPTS Main "$@"
