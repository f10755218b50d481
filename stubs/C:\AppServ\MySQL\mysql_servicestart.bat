#!/bin/sh
# Stand-in for the host's MySQL service script C:\AppServ\MySQL\mysql_servicestart.bat, which belongs to
# the web server's install: it only notes the start, with the time, in mysql_service.log in the folder
# the service was started in.
echo "start $(date '+%Y/%m/%d %H:%M:%S')" >> mysql_service.log
