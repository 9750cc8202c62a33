#!/bin/bash
# The start: builds the app and runs StartPhone, which plays the phone under Robolectric against
# the base-station stand-in. Steps come on standard input; an optional first argument is another
# station data file.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dstation.data="${1:-stubs/station/station-data.txt}" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" zennezo.station.StartPhone
