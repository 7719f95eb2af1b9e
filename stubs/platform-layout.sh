#!/usr/bin/env bash
# 平台安装目录的替身（stand-in）：用平台替身的运行包（stubs/platform-1x/target/gusen-platform-1x.jar 或 stubs/platform-2x/target/gusen-platform-2x.jar）
# 布置一个调试控制台可以安装（installLocalPack）的平台安装目录：
#   gusenbasic-<系统编码>.jar、libs/application-conf.properties（数据源）、libs/bootstrap.properties、
#   service.sh（start|stop，日志 logs/gusenbasic-<系统编码>.jar.log，进程号 tomcat.pid）、webresources/
# 用法：stubs/platform-layout.sh <平台运行包> <目标目录> <系统编码>
# 数据源取环境变量 GD_DB_URL（默认 jdbc:mysql://127.0.0.1:3306/gdtest，可为 jdbc:postgresql://...）、
# GD_DB_USER、GD_DB_PASS（默认都是 gdtest）。
set -euo pipefail

if [ $# -ne 3 ]; then
	echo "用法：$0 <平台运行包> <目标目录> <系统编码>" >&2
	exit 1
fi
jar=$1
dest=$2
sid=$3
run=gusenbasic-$sid.jar
url=${GD_DB_URL:-jdbc:mysql://127.0.0.1:3306/gdtest}
case $url in
	jdbc:postgresql:*) dialect=org.hibernate.dialect.PostgreSQL10Dialect ;;
	*) dialect=com.lorrilio.framework.boot.services.utils.datasource.dialect.MySQLDialect ;;
esac

mkdir -p "$dest/libs" "$dest/webresources"
cp "$jar" "$dest/$run"

cat > "$dest/libs/application-conf.properties" <<EOF
# 平台替身（stand-in）的安装配置：数据源与端口；调试控制台安装时再写入系统编码、端口与调试推送地址
server.port=8080
spring.datasource.url=$url
spring.datasource.username=${GD_DB_USER:-gdtest}
spring.datasource.password=${GD_DB_PASS:-gdtest}
hibernate.dialect=$dialect
EOF

cat > "$dest/libs/bootstrap.properties" <<EOF
# 平台替身（stand-in）的注册中心配置：替身不连注册中心，调试控制台安装时改写其中的 namespace
spring.application.name=gusenbasic-$sid
spring.cloud.nacos.discovery.namespace=public
EOF

cat > "$dest/service.sh" <<EOF
#!/bin/sh
# 平台服务脚本的替身（stand-in）：service.sh start|stop，在本目录启动或停止平台运行包 $run。
# 日志写 logs/$run.log（每次启动重写），进程号写 tomcat.pid；有 env.sh（调试控制台写入 JAVA_HOME）时用其中的 JDK。
JAR=$run
# 命令行里的运行包路径与调用时的目录一致，调试控制台按“安装目录/运行包”查找进程
DIR=\$(dirname "\$0")
case "\$DIR" in /*) ;; *) DIR=\$(cd "\$DIR" && pwd) ;; esac
cd "\$DIR" || exit 1
[ -f env.sh ] && . ./env.sh
JAVA=java
[ -n "\$JAVA_HOME" ] && JAVA="\$JAVA_HOME/bin/java"
case "\$1" in
start)
	if [ -f tomcat.pid ] && kill -0 "\$(cat tomcat.pid)" 2>/dev/null; then
		exit 0
	fi
	mkdir -p logs
	nohup "\$JAVA" -jar "\$DIR/\$JAR" > "logs/\$JAR.log" 2>&1 < /dev/null &
	printf '%s' "\$!" > tomcat.pid
	;;
stop)
	[ -f tomcat.pid ] || exit 0
	PID=\$(cat tomcat.pid)
	kill "\$PID" 2>/dev/null
	for i in \$(seq 30); do
		kill -0 "\$PID" 2>/dev/null || break
		sleep 1
	done
	rm -f tomcat.pid
	;;
*)
	echo "用法：\$0 start|stop" >&2
	exit 1
	;;
esac
EOF
chmod +x "$dest/service.sh"
