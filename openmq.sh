#!/usr/bin/env bash
# Starts the OpenMQ brokers that the programs use: the default instance on localhost:7676
# (elvetra, evbevik, the EJB) and the instance "rennomex" on localhost:7777 (rennomex),
# each with an empty INPUT.Q, and binds the JNDI names in the file-system store /tmp/backend-jndi.
# With no arguments it stays until Ctrl-C; with arguments it runs them as a command while
# the brokers are up, then stops the brokers and exits with the command's status.
cd "$(dirname "$0")" || exit 1
bin=target/openmq/mq/bin
[ -x $bin/imqbrokerd ] || mvn -B -q -N dependency:unpack -DoutputDirectory=target/openmq \
    -Dartifact=org.glassfish.mq:mq-distribution:6.4.0:zip || exit 1

$bin/imqbrokerd -bgnd -reset store -port 7676 > target/broker-7676.log 2>&1 &
pids=$!
$bin/imqbrokerd -bgnd -reset store -name rennomex -port 7777 > target/broker-7777.log 2>&1 &
pids="$pids $!"
stop() { kill $pids 2>/dev/null; wait $pids; }
trap 'stop; exit 130' INT TERM

for log in target/broker-7676.log target/broker-7777.log; do
    until grep -q 'ready\.' $log; do
        kill -0 $pids 2>/dev/null || { cat $log; echo "a broker did not start" >&2; stop; exit 1; }
        sleep 1
    done
done

jndi="-j java.naming.factory.initial=com.sun.jndi.fscontext.RefFSContextFactory -j java.naming.provider.url=file:///tmp/backend-jndi"
mkdir -p /tmp/backend-jndi/jms /tmp/backend-jndi/jndi
$bin/imqobjmgr add -f $jndi -l jms/XA_Connection_Factory -t xqf -o imqAddressList=localhost:7676 > target/jndi.log &&
    $bin/imqobjmgr add -f $jndi -l jndi/INPUT.Q -t q -o imqDestinationName=INPUT.Q >> target/jndi.log ||
    { cat target/jndi.log; stop; exit 1; }
echo "brokers ready on localhost:7676 and localhost:7777, JNDI names bound in /tmp/backend-jndi"

if [ $# -eq 0 ]; then
    wait
    exit 0
fi
"$@"
status=$?
stop
exit $status
