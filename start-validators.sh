#!/usr/bin/env bash
# Installs what is missing, configures and starts the two services this client talks to, and
# waits until each answers:
#  - the Nu HTML Checker (npm package vnu-jar) at http://localhost:8888
#  - the W3C Markup Validator (Debian's w3c-markup-validator under apache2) at
#    http://localhost/w3c-validator
set -euo pipefail
cd "$(dirname "$0")"
dir=.validators
jar=$dir/node_modules/vnu-jar/build/dist/vnu.jar

wait_for() {
    for _ in $(seq 120); do
        curl -s -o /dev/null "$1" && return 0
        sleep 1
    done
    echo "no answer at $1" >&2
    return 1
}

# Nu HTML Checker. --ignore-scripts: its postinstall would download a Java runtime; the
# machine's java runs the jar.
if [ ! -f "$jar" ]; then
    npm install --prefix "$dir" --ignore-scripts --no-audit --no-fund vnu-jar@26.10.12
fi
if ! curl -s -o /dev/null http://localhost:8888/; then
    setsid nohup java -Dnu.validator.servlet.bind-address=127.0.0.1 \
        -Dnu.validator.servlet.allow-forbidden-hosts=true \
        -cp "$jar" nu.validator.servlet.Main 8888 </dev/null >"$dir/vnu.log" 2>&1 &
fi

# W3C Markup Validator. Private IPs are allowed so that documents on localhost can be checked.
if ! dpkg -s apache2 w3c-markup-validator >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y apache2 w3c-markup-validator
fi
a2enmod -q cgi
a2enconf -q w3c-markup-validator
sed -i 's/^Allow Private IPs = no/Allow Private IPs = yes/' /etc/w3c/validator.conf
apache2ctl restart

wait_for http://localhost:8888/
wait_for http://localhost/w3c-validator/check
