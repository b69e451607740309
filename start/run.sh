#!/usr/bin/env bash
# Starts a real Gerrit 3.10.2 with the plugin, on 127.0.0.1 only: bash start/run.sh [SITE_DIR]
# Ports: HTTP_PORT (default 8080) and SSH_PORT (default 29418).
set -euo pipefail
cd "$(dirname "$0")/.."
SITE=$(realpath -m "${1:-site}")
HTTP_PORT=${HTTP_PORT:-8080}
SSH_PORT=${SSH_PORT:-29418}
LIB=target/gerrit-lib
ls target/svn-sync-*.jar >/dev/null 2>&1 || mvn -B -q package -DskipTests
for artifact in com.google.gerrit:gerrit-{acceptance-framework,plugin-api}:3.10.2 org.bouncycastle:bc{prov,pkix,util,pg}-jdk18on:1.78.1; do
    mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$LIB"
done
gerrit() {
    java -Xmx1g -Dflogger.backend_factory=com.google.common.flogger.backend.log4j.Log4jBackendFactory#getInstance \
        -Dflogger.logging_context=com.google.gerrit.server.logging.LoggingContext#getInstance \
        -cp "$LIB/*:start" start/Gerrit.java "$@"
}
if [ ! -d "$SITE/git" ]; then
    mkdir -p "$SITE/etc"
    c() { git config -f "$SITE/etc/gerrit.config" "$@"; }
    c gerrit.basePath git
    c gerrit.canonicalWebUrl "http://127.0.0.1:$HTTP_PORT/"
    c httpd.listenUrl "http://127.0.0.1:$HTTP_PORT/"
    c sshd.listenAddress "127.0.0.1:$SSH_PORT"
    c auth.type DEVELOPMENT_BECOME_ANY_ACCOUNT
    c index.type lucene
    gerrit Init --batch --no-auto-start --skip-plugins --skip-all-downloads -d "$SITE"
fi
mkdir -p "$SITE/plugins"
cp target/svn-sync-*.jar "$SITE/plugins/svn-sync.jar"
echo "Site: $SITE; log: $SITE/logs/error_log; HTTP: http://127.0.0.1:$HTTP_PORT/ (admin:secret)"
gerrit Daemon --headless -d "$SITE"
