#!/bin/sh
# The sample service: stays up until it is stopped.
while true; do
    sleep 1
done
