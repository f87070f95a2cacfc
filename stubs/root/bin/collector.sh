#!/bin/sh
# Sample install root: the collector reads its heap size from -Xmx in EXT_ARGS.
EXT_ARGS="-Xms256m -Xmx512m -server"
