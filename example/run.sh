#!/usr/bin/env bash
# Starts the stand-in server on 127.0.0.1:8008, runs the example against it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.StandInServer 127.0.0.1 8008 stubs/standin.ini > target/standin.out &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/8008) 2>/dev/null; then break; fi
  sleep 0.5
done
java -cp "$CP" example.Example example/swsvs.ini
