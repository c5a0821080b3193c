#!/usr/bin/env bash
# Starts the Firestore server stand-in on this machine, then the example against it:
#   bash stubs/run-example.sh [SQL ...]        (settings: stubs/example.properties, or $SETTINGS)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8686}
export GOOGLE_CLOUD_PROJECT=demo-project NO_GCE_CHECK=true FIRESTORE_EMULATOR_HOST=localhost:$PORT
export GOOGLE_APPLICATION_CREDENTIALS=${GOOGLE_APPLICATION_CREDENTIALS:-$PWD/stubs/credentials.json}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" standin.FirestoreServer "$PORT" > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 100); do grep -q listening target/server.log && break; sleep 0.2; done
java -cp "$CP" standin.PluginHost "${SETTINGS:-stubs/example.properties}" "$@"
