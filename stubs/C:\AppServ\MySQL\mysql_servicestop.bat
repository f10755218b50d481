#!/bin/sh
# Stand-in for the host's MySQL service script C:\AppServ\MySQL\mysql_servicestop.bat, which belongs to
# the web server's install: like a service stop it takes a moment, then it only notes the stop, with
# the time, in mysql_service.log in the folder the service was started in.
sleep 1
echo "stop $(date '+%Y/%m/%d %H:%M:%S')" >> mysql_service.log
