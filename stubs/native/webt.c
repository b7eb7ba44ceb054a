/*
 * Stand-in for Tmax's native libwebt (libwebt.so), which is not available here.
 * It gives the native methods of tmax.webt.net.PipeSocketImpl, PipeInputStream and PipeOutputStream
 * over a UNIX-domain stream socket: pipeConnect connects to the pipe path (the Tmax stand-in listens
 * on $TMAXDIR/path/cllrcad), pipeRead/pipeWrite/pipeClose work on its fd, pipeRead waits at most the
 * given timeout in ms (0: forever) and then returns 0, or -1 at EOF.
 * Built by pom.xml into target/native/libwebt.so; run with -Djava.library.path=target/native.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static void throw(JNIEnv *env, const char *cls, const char *what)
{
	char msg[512];
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

JNIEXPORT jint JNICALL Java_tmax_webt_net_PipeSocketImpl_pipeConnect(JNIEnv *env, jobject self, jstring path)
{
	struct sockaddr_un addr;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	memset(&addr, 0, sizeof addr);
	addr.sun_family = AF_UNIX;
	strncpy(addr.sun_path, p, sizeof addr.sun_path - 1);
	if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
		int e = errno;
		close(fd);
		errno = e;
		fd = -1;
	}
	if (fd < 0)
		throw(env, "java/io/IOException", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fd;
}

JNIEXPORT void JNICALL Java_tmax_webt_net_PipeSocketImpl_pipeClose(JNIEnv *env, jobject self, jint fd)
{
	shutdown(fd, SHUT_RDWR); /* wakes a thread still reading it */
	if (close(fd) != 0)
		throw(env, "java/io/IOException", "close");
}

JNIEXPORT void JNICALL Java_tmax_webt_net_PipeSocketImpl_setsockopt(JNIEnv *env, jobject self, jint fd,
		jint optname, jobject val)
{
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	int size = (*env)->CallIntMethod(env, val, (*env)->GetMethodID(env, integer, "intValue", "()I"));
	if (setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &size, sizeof size) != 0)
		throw(env, "java/net/SocketException", "setsockopt SO_SNDBUF");
}

JNIEXPORT jobject JNICALL Java_tmax_webt_net_PipeSocketImpl_getsockopt(JNIEnv *env, jobject self, jint fd,
		jint optname)
{
	int size;
	socklen_t len = sizeof size;
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	if (getsockopt(fd, SOL_SOCKET, SO_SNDBUF, &size, &len) != 0) {
		throw(env, "java/net/SocketException", "getsockopt SO_SNDBUF");
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, integer,
			(*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), size);
}

JNIEXPORT jboolean JNICALL Java_tmax_webt_net_PipeSocketImpl_isBigEndian(JNIEnv *env, jclass cls)
{
	int one = 1;
	return *(char *) &one == 0;
}

JNIEXPORT jstring JNICALL Java_tmax_webt_net_PipeSocketImpl_getenv(JNIEnv *env, jclass cls, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = getenv(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return v == NULL ? NULL : (*env)->NewStringUTF(env, v);
}

JNIEXPORT jint JNICALL Java_tmax_webt_net_PipeInputStream_pipeRead(JNIEnv *env, jobject self, jbyteArray b,
		jint off, jint len, jint fd, jint timeout)
{
	char buf[8192];
	struct pollfd pfd = { fd, POLLIN, 0 };
	ssize_t n;
	int ready;
	while ((ready = poll(&pfd, 1, timeout > 0 ? timeout : -1)) < 0 && errno == EINTR)
		;
	if (ready == 0)
		return 0;
	n = -1;
	if (ready > 0)
		while ((n = read(fd, buf, len < (jint) sizeof buf ? len : (jint) sizeof buf)) < 0 && errno == EINTR)
			;
	if (n < 0) {
		throw(env, "java/io/IOException", "pipe read");
		return -1;
	}
	if (n == 0)
		return -1;
	(*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) buf);
	return n;
}

JNIEXPORT jint JNICALL Java_tmax_webt_net_PipeOutputStream_pipeWrite(JNIEnv *env, jobject self, jbyteArray b,
		jint off, jint len, jint fd)
{
	char buf[8192];
	jint done = 0;
	while (done < len) {
		jint chunk = len - done < (jint) sizeof buf ? len - done : (jint) sizeof buf;
		jint sent = 0;
		(*env)->GetByteArrayRegion(env, b, off + done, chunk, (jbyte *) buf);
		while (sent < chunk) {
			ssize_t n = send(fd, buf + sent, chunk - sent, MSG_NOSIGNAL);
			if (n < 0 && errno == EINTR)
				continue;
			if (n < 0) {
				throw(env, "java/io/IOException", "pipe write");
				return -1;
			}
			sent += n;
		}
		done += chunk;
	}
	return len;
}
