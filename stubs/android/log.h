/* Stand-in for the Android NDK's <android/log.h> on a desktop: __android_log_print writes to stderr. */
#pragma once
#include <stdio.h>
typedef enum android_LogPriority { ANDROID_LOG_INFO = 4, ANDROID_LOG_FATAL = 7 } android_LogPriority;
#define __android_log_print(prio, tag, ...) (fprintf(stderr, "%s: ", tag), fprintf(stderr, __VA_ARGS__), fputs("\n", stderr))
