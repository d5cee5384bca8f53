#!/usr/bin/env bash
# Starts the program (Main) on this machine with the stand-ins from stubs/: the MongoDB stand-in
# (MongoStandIn) on the host and port of MONGOURL and the stand-in web sites (StandInSite) on port
# 8001 from the sample data in stubs/data (or SITE), then Main with its folders under DATA and
# the crawlers pointed at the stand-in sites. It runs under an X display, as the user "crawler"
# when started as root (stubs/as-user.sh).
# Usage: bash stubs/start.sh [startYear endYear]; Settings overrides go in JAVA_OPTS, e.g.
# JAVA_OPTS="-DUSPTSTARTIMPORT=NO" (they win over the ones below).
set -e
cd "$(dirname "$0")/.."
export DATA=${DATA:-$PWD/data}
mkdir -p "$DATA/wos" "$DATA/patents"
if [ -z "$DISPLAY" ] || [ "$(id -u)" = 0 ]; then
    exec bash stubs/as-user.sh bash stubs/start.sh "$@"
fi
SITE=${SITE:-$PWD/stubs/data}
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:target/test-classes:$(cat target/classpath.txt)
java -cp "$CP" $JAVA_OPTS MongoStandIn &
java -cp "$CP" StandInSite "$SITE" 8001 &
trap 'kill $(jobs -p)' EXIT
sleep 2
java -cp "$CP" -DPATHTOWOSFILES="$DATA/wos" -DPATHTODOWNLOADPATENTS="$DATA/patents" -DPATHTOCPCFILES="$DATA/cpc" \
    -DPATHTOCROMEDRIVER=/usr/bin/chromedriver -DUSPCURL=http://localhost:8001/uspc/selectnumwithtitle.htm \
    -DCPCURL=http://localhost:8001/cpc/Bulk -DUSPTOURL=http://localhost:8001/patents/ -DWOSURL=http://localhost:8001/wos/ \
    $JAVA_OPTS Main "$@"
