#!/usr/bin/env bash
# Starts the stand-in forum server (stubs/forum-server) with its sample data on the port that the
# app's settings name (8765), then launches MainActivity in Robolectric, the app's host here.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/cp.txt)" forumserver.ForumServer 8765 stubs/forum-server/sample-forum.txt &
trap "kill $!" EXIT
sleep 2
mvn -B -q test -Dtest=MainActivityHost -Dsurefire.failIfNoSpecifiedTests=false
