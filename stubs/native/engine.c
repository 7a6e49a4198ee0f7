/*
 * Stand-in for the panorama engine's native libraries "360panorama" and "360panorama-neon" (a
 * JNI renderer, tracker and stitcher that is not rebuilt here). It is plain but honest: it keeps
 * the capture state the Java side reads, writes each captured camera frame f<N> and the telemetry
 * file t into the panorama folder, works the extents out from the headings and pitches the sensor
 * array held while frames came in, and on save writes vcams.pak and a blank .panoramaflat image
 * (a BMP sized from those extents) while the save progress rises to 100. Rendering, surfaces and
 * touches draw nothing.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_belvebex_panorama_service_NativeInterface_##name
#define PATH_LEN 4096
#define MAX_FRAMES 100000
/* Pixels per degree of the flat image */
#define FLAT_SCALE 4

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char pano_path[PATH_LEN];
static jbyteArray camera_buffer;
static int frame_width = 640, frame_height = 480;
static float u_focal = 675.8f, v_focal = 675.8f;
static jfloatArray sensor_data;

static int capturing, frames, frames_pending, ops_done, enhance_done, save_started;
static volatile int save_progress;
/* Unwrapped heading of the last frame, and the range of headings and pitches seen */
static double last_heading, min_heading, max_heading, min_pitch, max_pitch;

static void reset_capture(void)
{
	capturing = frames = frames_pending = ops_done = enhance_done = save_started = 0;
	last_heading = min_heading = max_heading = min_pitch = max_pitch = 0;
}

static void get_path(JNIEnv *env, jstring s, char *out)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, PATH_LEN, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Half the horizontal and vertical field of view of one frame, in degrees */
static double half_hfov(void) { return atan(frame_width / 2.0 / u_focal) * 180.0 / M_PI; }
static double half_vfov(void) { return atan(frame_height / 2.0 / v_focal) * 180.0 / M_PI; }

/* Extents in degrees (left, right, top, bottom) from a heading and pitch range */
static void extents_of(double hmin, double hmax, double pmin, double pmax, double *e)
{
	double width = hmax - hmin + 2 * half_hfov();
	e[0] = hmin - half_hfov();
	e[1] = width > 360 ? e[0] + 360 : hmax + half_hfov();
	e[2] = pmin - half_vfov();
	e[3] = pmax + half_vfov();
}

JNI(void, initializeCache)(JNIEnv *env, jclass c, jstring path) {}
JNI(void, setBackground)(JNIEnv *env, jclass c, jfloat r, jfloat g, jfloat b) {}

JNI(void, initializeCamera)(JNIEnv *env, jclass c, jobject cam, jintArray cameraDimensions, jbyteArray buffer,
		jfloat uF, jfloat vF, jfloat uC, jfloat vC, jfloat k1, jfloat k2, jfloat p1, jfloat p2)
{
	jint dims[2];
	pthread_mutex_lock(&lock);
	if (camera_buffer != NULL)
		(*env)->DeleteGlobalRef(env, camera_buffer);
	camera_buffer = (*env)->NewGlobalRef(env, buffer);
	(*env)->GetIntArrayRegion(env, cameraDimensions, 0, 2, dims);
	frame_width = dims[0];
	frame_height = dims[1];
	if (uF > 0 && vF > 0) {
		u_focal = uF;
		v_focal = vF;
	}
	pthread_mutex_unlock(&lock);
}

JNI(void, initializeSensor)(JNIEnv *env, jclass c, jfloatArray sensorData, jdoubleArray sensorTimestamps,
		jdoubleArray gyroMatrix, jboolean hasAccelerometer, jboolean hasGyroscope, jboolean hasCompass)
{
	pthread_mutex_lock(&lock);
	if (sensor_data != NULL)
		(*env)->DeleteGlobalRef(env, sensor_data);
	sensor_data = (*env)->NewGlobalRef(env, sensorData);
	pthread_mutex_unlock(&lock);
}

JNI(void, initializeCapture)(JNIEnv *env, jclass c, jint dX, jint dY, jboolean useKeyFrameTracking) {}
JNI(void, setGyroNav)(JNIEnv *env, jclass c, jboolean gyroNav) {}

JNI(jfloatArray, getExtents)(JNIEnv *env, jclass c)
{
	double e[4];
	jfloat out[4];
	int i;
	jfloatArray result = (*env)->NewFloatArray(env, 4);
	pthread_mutex_lock(&lock);
	if (frames == 0) {
		e[0] = 0; e[1] = 360; e[2] = 0; e[3] = 90;
	} else {
		extents_of(min_heading, max_heading, min_pitch, max_pitch, e);
	}
	pthread_mutex_unlock(&lock);
	for (i = 0; i < 4; i++)
		out[i] = (jfloat) (e[i] * M_PI / 180.0);
	(*env)->SetFloatArrayRegion(env, result, 0, 4, out);
	return result;
}

/* The reset flag clears the progress only while no save has started for this panorama. */
JNI(jint, getSaveProgress)(JNIEnv *env, jclass c, jboolean reset)
{
	if (reset && !save_started)
		save_progress = 0;
	return save_progress;
}

JNI(void, fillMetadata)(JNIEnv *env, jclass c, jobject o) {}
JNI(void, initializeSurface)(JNIEnv *env, jclass c, jobject surface) {}

JNI(void, restart)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	reset_capture();
	pthread_mutex_unlock(&lock);
}

/* Starts clean: the telemetry and frames of an abandoned capture in the folder go. */
JNI(void, startCapture)(JNIEnv *env, jclass c)
{
	char name[PATH_LEN + 16];
	int n = 0;
	pthread_mutex_lock(&lock);
	reset_capture();
	snprintf(name, sizeof name, "%s/t", pano_path);
	unlink(name);
	do
		snprintf(name, sizeof name, "%s/f%d", pano_path, n++);
	while (unlink(name) == 0);
	capturing = 1;
	pthread_mutex_unlock(&lock);
}

JNI(void, setRotation)(JNIEnv *env, jclass c, jfloat dx, jfloat dy) {}
JNI(void, setFieldOfView)(JNIEnv *env, jclass c, jfloat degrees) {}
JNI(void, renderCaptureView)(JNIEnv *env, jclass c) {}
JNI(void, renderBlack)(JNIEnv *env, jclass c) {}
JNI(void, onPauseCapture)(JNIEnv *env, jclass c) {}

/* Ends the capture; the stitching the engine would do here is already done. */
JNI(void, stopCapture)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	capturing = 0;
	ops_done = 1;
	pthread_mutex_unlock(&lock);
}

JNI(void, cleanupCapture)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	reset_capture();
	pthread_mutex_unlock(&lock);
}

JNI(jboolean, isAlgoOperationsDone)(JNIEnv *env, jclass c) { return ops_done ? JNI_TRUE : JNI_FALSE; }
JNI(jboolean, hasCapturedFrame)(JNIEnv *env, jclass c) { return frames > 0 ? JNI_TRUE : JNI_FALSE; }
JNI(jboolean, isEnhanceDone)(JNIEnv *env, jclass c) { return enhance_done ? JNI_TRUE : JNI_FALSE; }

/* True once for each frame added since the last call. */
JNI(jboolean, isFrameAdded)(JNIEnv *env, jclass c)
{
	jboolean added = JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (frames_pending > 0) {
		frames_pending--;
		added = JNI_TRUE;
	}
	pthread_mutex_unlock(&lock);
	return added;
}

JNI(void, startEnhancing)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	enhance_done = 1;
	pthread_mutex_unlock(&lock);
}

/*
 * Called for every camera frame. While capturing, the frame in the camera buffer is written as
 * f<N> and a telemetry line "N time heading pitch" is added to t.
 */
JNI(void, setFrameTime)(JNIEnv *env, jclass c, jdouble frameTime)
{
	char name[PATH_LEN + 16];
	jfloat sensors[8];
	double heading = 0, pitch = 0, delta;
	FILE *f;

	pthread_mutex_lock(&lock);
	if (!capturing || camera_buffer == NULL || frames >= MAX_FRAMES) {
		pthread_mutex_unlock(&lock);
		return;
	}
	if (sensor_data != NULL && (*env)->GetArrayLength(env, sensor_data) >= 8) {
		(*env)->GetFloatArrayRegion(env, sensor_data, 0, 8, sensors);
		heading = sensors[6];
		pitch = sensors[7];
	}
	/* Unwrap the heading so that a turn through north keeps counting */
	if (frames > 0) {
		delta = fmod(heading - last_heading, 360.0);
		if (delta > 180) delta -= 360;
		if (delta <= -180) delta += 360;
		heading = last_heading + delta;
	}
	snprintf(name, sizeof name, "%s/f%d", pano_path, frames);
	f = fopen(name, "wb");
	if (f != NULL) {
		jsize length = (*env)->GetArrayLength(env, camera_buffer);
		jbyte *bytes = (*env)->GetByteArrayElements(env, camera_buffer, NULL);
		fwrite(bytes, 1, length, f);
		(*env)->ReleaseByteArrayElements(env, camera_buffer, bytes, JNI_ABORT);
		fclose(f);
	}
	snprintf(name, sizeof name, "%s/t", pano_path);
	f = fopen(name, "a");
	if (f != NULL) {
		fprintf(f, "%d %.3f %.3f %.3f\n", frames, frameTime, heading, pitch);
		fclose(f);
	}
	if (frames == 0 || heading < min_heading) min_heading = heading;
	if (frames == 0 || heading > max_heading) max_heading = heading;
	if (frames == 0 || pitch < min_pitch) min_pitch = pitch;
	if (frames == 0 || pitch > max_pitch) max_pitch = pitch;
	last_heading = heading;
	frames++;
	frames_pending++;
	pthread_mutex_unlock(&lock);
}

JNI(void, touch)(JNIEnv *env, jclass c, jfloatArray points, jint action) {}
JNI(void, savePanoramaImage)(JNIEnv *env, jclass c, jstring path) {}
JNI(void, loadData)(JNIEnv *env, jclass c, jstring path, jfloat l, jfloat r, jfloat t, jfloat b) {}
JNI(void, exit)(JNIEnv *env, jclass c) {}
JNI(void, initializeSaveView)(JNIEnv *env, jclass c, jint w, jint h) {}
JNI(void, renderSaveView)(JNIEnv *env, jclass c) {}

JNI(void, setPanoramaPath)(JNIEnv *env, jclass c, jstring path)
{
	pthread_mutex_lock(&lock);
	get_path(env, path, pano_path);
	pthread_mutex_unlock(&lock);
}

JNI(void, releaseContext)(JNIEnv *env, jclass c) {}
JNI(void, releaseNativeWindow)(JNIEnv *env, jclass c) {}

/* A blank white 24-bit BMP of the given size. */
static void write_bmp(const char *name, int w, int h)
{
	int row = (w * 3 + 3) & ~3, y;
	unsigned int size = 54 + row * h;
	unsigned char header[54] = { 'B', 'M' };
	unsigned char *line;
	FILE *f = fopen(name, "wb");
	if (f == NULL)
		return;
	header[2] = size; header[3] = size >> 8; header[4] = size >> 16; header[5] = size >> 24;
	header[10] = 54; header[14] = 40;
	header[18] = w; header[19] = w >> 8; header[20] = w >> 16; header[21] = w >> 24;
	header[22] = h; header[23] = h >> 8; header[24] = h >> 16; header[25] = h >> 24;
	header[26] = 1; header[28] = 24;
	fwrite(header, 1, 54, f);
	line = malloc(row);
	memset(line, 0xff, row);
	for (y = 0; y < h; y++) {
		fwrite(line, 1, row, f);
		save_progress = 20 + 70 * (y + 1) / h;
	}
	free(line);
	fclose(f);
}

/*
 * Writes the camera poses vcams.pak and the flat image from the telemetry in dir, raising the
 * save progress from 0 to 100 as it goes.
 */
JNI(void, saveData)(JNIEnv *env, jclass c, jstring dir, jboolean lowRes)
{
	char path[PATH_LEN], name[PATH_LEN + 16];
	double time, heading, pitch, hmin = 0, hmax = 0, pmin = 0, pmax = 90, e[4];
	int n, count = 0, w, h;
	FILE *t, *pak;

	save_started = 1;
	save_progress = 0;
	get_path(env, dir, path);
	snprintf(name, sizeof name, "%s/t", path);
	t = fopen(name, "r");
	snprintf(name, sizeof name, "%s/vcams.pak", path);
	pak = fopen(name, "w");
	while (t != NULL && fscanf(t, "%d %lf %lf %lf", &n, &time, &heading, &pitch) == 4) {
		if (count == 0 || heading < hmin) hmin = heading;
		if (count == 0 || heading > hmax) hmax = heading;
		if (count == 0 || pitch < pmin) pmin = pitch;
		if (count == 0 || pitch > pmax) pmax = pitch;
		if (pak != NULL)
			fprintf(pak, "%d %.3f %.3f %.3f %.3f\n", n, heading, pitch, u_focal, v_focal);
		count++;
	}
	if (t != NULL)
		fclose(t);
	if (pak != NULL)
		fclose(pak);
	save_progress = 20;
	if (count == 0) {
		e[0] = 0; e[1] = 360; e[2] = 0; e[3] = 90;
	} else {
		extents_of(hmin, hmax, pmin, pmax, e);
	}
	w = (int) ((e[1] - e[0]) * FLAT_SCALE / (lowRes ? 2 : 1));
	h = (int) ((e[3] - e[2]) * FLAT_SCALE / (lowRes ? 2 : 1));
	snprintf(name, sizeof name, "%s/.panoramaflat", path);
	write_bmp(name, w < 16 ? 16 : w, h < 16 ? 16 : h);
	save_progress = 100;
}

JNI(void, startSensorLoop)(JNIEnv *env, jclass c) {}
JNI(void, stopSensorLoop)(JNIEnv *env, jclass c) {}
JNI(void, destroy)(JNIEnv *env, jclass c) {}

/* The frame numbers listed in dir/t, in order. */
JNI(jintArray, getTelemetryArray)(JNIEnv *env, jclass c, jstring dir)
{
	char path[PATH_LEN], name[PATH_LEN + 16];
	double time, heading, pitch;
	int n, count = 0, capacity = 64;
	int *numbers = malloc(capacity * sizeof(int));
	jintArray result;
	FILE *t;

	get_path(env, dir, path);
	snprintf(name, sizeof name, "%s/t", path);
	t = fopen(name, "r");
	while (t != NULL && fscanf(t, "%d %lf %lf %lf", &n, &time, &heading, &pitch) == 4) {
		if (count == capacity) {
			capacity *= 2;
			numbers = realloc(numbers, capacity * sizeof(int));
		}
		numbers[count++] = n;
	}
	if (t != NULL)
		fclose(t);
	result = (*env)->NewIntArray(env, count);
	(*env)->SetIntArrayRegion(env, result, 0, count, (jint *) numbers);
	free(numbers);
	return result;
}
