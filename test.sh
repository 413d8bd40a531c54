#!/usr/bin/env bash
# The test command: builds MAK with `mvn -B verify` (the modules and their tests under Surefire, the workbench in
# product/target/mak and the test bundle of tests/), then runs the tests inside the running platform, started by
# start.sh on a copy of the workbench's bundle list plus the test bundle: the core tests headless (application
# com.galtarel.mak.tests.core), then the UI tests in the workbench on $DISPLAY (com.galtarel.mak.tests.ui).
# Ends with `N passed, N failed` over the Surefire tests and both runs, alone on the last line; exits non-zero on
# a failure, when the build fails, or when the platform does not come up or finish within $MAK_TEST_TIMEOUT
# seconds (default 600) per run.
# Usage: ./test.sh [more Maven arguments, e.g. -o]
set -uo pipefail
root=$(cd "$(dirname "$0")" && pwd)
passed=0 failed=0

# a failing module test does not stop the build: it is counted here, with the others
rm -rf "$root"/*/target/surefire-reports
mvn -B -Dmaven.test.failure.ignore=true "$@" verify
built=$?
attr() { sed -n "s/^<testsuite .* $1=\"\([0-9]*\)\".*/\1/p" "$2"; }
for report in "$root"/*/target/surefire-reports/TEST-*.xml; do
  [ -e "$report" ] || continue
  tests=$(attr tests "$report") errors=$(attr errors "$report")
  skipped=$(attr skipped "$report") failures=$(attr failures "$report")
  passed=$((passed + tests - errors - skipped - failures)) failed=$((failed + errors + failures))
done

run=$root/tests/target/run
rm -rf "$run"
apps=${MAK_TEST_APPS:-core ui}
if [ $built != 0 ]; then
  echo "The build failed: the tests inside the platform did not run"
  failed=$((failed + 1)) apps=
fi
for app in $apps; do
  if [ $app = ui ] && [ -z "${DISPLAY:-}" ]; then
    echo "DISPLAY is not set: the UI tests need a display (Xvfb, see the README)"
  fi
  home=$run/$app/mak
  mkdir -p "$home/plugins" "$run/$app/data"
  ln -s "$root"/product/target/mak/plugins/* "$root"/tests/target/com.galtarel.mak.tests-*.jar "$home/plugins/"
  MAK_HOME=$home MAK_DATA_PATH=$run/$app/data MAK_TEST_STUBS=$root/stubs timeout -k 10 "${MAK_TEST_TIMEOUT:-600}" \
    "$root/start.sh" "$run/$app/workspace" -application com.galtarel.mak.tests.$app 2>&1 | tee "$run/$app.log"
  code=${PIPESTATUS[0]}
  line=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$run/$app.log" | tail -1)
  if [ -z "$line" ]; then
    echo "$app tests: the platform did not come up or did not finish (exit code $code); log in $run/$app.log"
    failed=$((failed + 1))
  else
    set -- $line
    passed=$((passed + $1)) failed=$((failed + $3))
    [ "$code" = 0 ] || [ "$3" != 0 ] || { echo "$app tests: exit code $code"; failed=$((failed + 1)); }
  fi
done
echo "$passed passed, $failed failed"
[ $failed = 0 ]
