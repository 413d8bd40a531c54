#!/bin/sh
# Starts MAK in the Eclipse 4.34 workbench that `mvn -B verify` assembles in product/target/mak:
# writes its configuration/config.ini and launches Equinox in the MAK perspective.
# Usage: ./start.sh [workspace [more Eclipse arguments]]   (default workspace: ~/mak-workspace)
# MAK_DATA_PATH sets MAK's local data folder (default ~/.mak; MAK uses <it>/Infor/MAK).
set -e
home=${MAK_HOME:-$(cd "$(dirname "$0")" && pwd)/product/target/mak}
workspace=${1:-$HOME/mak-workspace}
[ $# -gt 0 ] && shift
data=${MAK_DATA_PATH:-$HOME/.mak}
if [ ! -d "$home/plugins" ]; then
  echo "$home/plugins is missing: build it first with mvn -B verify" >&2
  exit 1
fi
mkdir -p "$home/configuration" "$data"
{
  printf 'osgi.bundles='
  sep=
  for bundle in "$home"/plugins/*; do
    case ${bundle##*/} in
      org.eclipse.osgi-[0-9]*) continue ;;
      org.apache.felix.scr-[0-9]*|org.eclipse.equinox.common-[0-9]*|org.eclipse.equinox.event-[0-9]*) level=@2:start ;;
      org.eclipse.core.runtime-[0-9]*) level=@start ;;
      *) level= ;;
    esac
    printf '%sreference\\:file\\:%s%s' "$sep" "$bundle" "$level"
    sep=,
  done
  echo
  echo 'osgi.bundles.defaultStartLevel=4'
  # the build rewrites the bundles in place: no cached bundle data or extension registry from a former build
  echo 'osgi.clean=true'
  echo 'eclipse.application=org.eclipse.ui.ide.workbench'
} > "$home/configuration/config.ini"
exec java -Dmak.data.path="$data" -jar "$home"/plugins/org.eclipse.osgi-3.22.0.jar \
  -install "$home" -configuration "$home/configuration" -data "$workspace" -consoleLog \
  -perspective com.galtarel.mak.ui.perspectives.MAKPerspective "$@"
