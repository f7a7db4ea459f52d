package ru.zenrenix.taxophone.geo.vector;

/**
 * Точка на поверхности Земли, заданная единичным вектором x, y, z
 */
public class GeoPoint {
    /**
     * When set from latitude and longitude, x, y, z form a unit vector, since cos²θ·(cos²λ+sin²λ)
     * + sin²θ = 1. The package-private constructor leaves all three at 0.
     */
    private double x;
    private double y;
    private double z;

    /**
     * Инициализация <tt>Geo</tt> не приводит к конкретным значениям, только к выделению памяти
     *
     * @see #setLatLon(double, double)
     */
    GeoPoint() {
    }

    /**
     * Создает точку по широте и долготе в градусах
     *
     * @param latitude  широта
     * @param longitude долгота
     */
    public GeoPoint(final double latitude, final double longitude) {
        setLatLon(latitude, longitude);
    }

    /**
     * Возвращает геоцентрическую широту, соответствующую заданной геодезической широте.
     *
     * @param latitude Значение широты в радианах
     * @return Значение широты в радианах
     * @see #toGeodeticLat(double)
     */
    private static double toGeocentricLat(final double latitude) {
        // toGeodeticLat divides by the same factor, so the two are inverses. The factor must stay
        // identical in both.
        return Math.atan(Math.tan(latitude) * 0.9933056200098587D);
    }

    /**
     * Масштабирует вектор и заносит результат в <tt>buffer</tt>
     *
     * @param scale  масштаб
     * @param buffer куда заносить
     * @return <tt>buffer</tt>
     */
    private GeoPoint scaleInto(double scale, GeoPoint buffer) {
        // The three products are evaluated before set runs, so buffer may be this.
        buffer.set(this.getX() * scale, this.getY() * scale, this.getZ() * scale);
        return buffer;
    }

    /**
     * Задает точку по широте и долготе в градусах.
     *
     * @param latitude  широта в градусах
     * @param longitude долгота в градусах
     */
    private void setLatLon(double latitude, double longitude) {
        this.setFromRadians(degToRad(latitude), degToRad(longitude));
    }

    /**
     * Возвращает геодезическую широту, соответствующую заданной геоцентрической широте.
     *
     * @param latitude Значение широты в радианах
     * @return Значение широты в радианах
     * @see #toGeocentricLat(double)
     */
    private static double toGeodeticLat(final double latitude) {
        return Math.atan(Math.tan(latitude) / 0.9933056200098587D);
    }

    /**
     * Установка значений <tt>x</tt>, <tt>y</tt> и <tt>z</tt> из широты и долготы точки.
     * Геодезическая широта предварительно переводится в геоцентрическую.
     *
     * @param latitude  Широта указанной точки в радианах.
     * @param longitude Долгота указанной точки в радианах.
     * @see #getLatitude()
     * @see #getLongitude()
     */
    private void setFromRadians(double latitude, double longitude) {
        // Latitude is made geocentric before the vector is built, and getLatitude applies the
        // inverse. Changing one side breaks the round trip.
        double theta = toGeocentricLat(latitude);
        double tmp = Math.cos(theta);

        this.x = tmp * Math.cos(longitude);
        this.y = tmp * Math.sin(longitude);
        this.z = Math.sin(theta);
    }

    /**
     * Преобразование градусов в радианы
     *
     * @param degrees В градусах
     * @return Значение в радианах
     */
    private static double degToRad(double degrees) {
        // 57.29577951308232 is 180/π; for example, 90 degrees gives π/2 ≈ 1.5708.
        return degrees / 57.29577951308232;
    }

    /**
     * Сравнить значения <tt> a </tt> и <tt> b </tt>, используя <i> очень маленькую </i> абсолютную эпсилон.
     *
     * @param a Первое значение
     * @param b Второе значение
     * @return <tt> true </tt> if :math: ` | (a-b) | \ le 1e^{-7} `
     * @see #equals
     */
    private static boolean approxEqual(final double a, final double b) {
        // On a unit vector scaled to a 6378 km radius, 1e-7 is about 0.64 m.
        return Math.abs(a - b) <= 1e-7;
    }

    /**
     * Геодезическая широта в градусах, выводимая из <tt>x</tt>, <tt>y</tt> и <tt>z</tt>.
     *
     * @return широта в градусах
     * @see #getLongitude()
     * @see #setFromRadians(double, double)
     */
    private double getLatitude() {
        double tmp = Math.sqrt(this.x * this.x + this.y * this.y);
        // atan2 stays defined at the poles, where tmp is 0.
        double latRad = Math.atan2(this.z, tmp);
        return radToDeg(toGeodeticLat(latRad));
    }

    /**
     * конвертирование радиан в градусы
     *
     * @param radians В радианах
     * @return Значение в градусах, соответствующее мере, выраженной в радианах
     */
    private static double radToDeg(double radians) {
        return radians * 57.29577951308232;
    }

    /**
     * Долгота в градусах, выводимая из <tt>x</tt> и <tt>y</tt>.
     *
     * @return <tt>долгота = arctan 2 (y, x) </tt> в градусах
     * @see #getLatitude()
     * @see #setFromRadians(double, double)
     */
    private double getLongitude() {
        double longitudeRad = Math.atan2(this.y, this.x);
        return radToDeg(longitudeRad);
    }

    /**
     * Длина векторного произведения <tt>this</tt> и <tt>b</tt>.
     *
     * @param b Вторая точка
     * @return длина векторного произведения
     */
    private double crossLength(GeoPoint b) {
        double x = this.getY() * b.getZ() - this.getZ() * b.getY();
        double y = this.getZ() * b.getX() - this.getX() * b.getZ();
        double z = this.getX() * b.getY() - this.getY() * b.getX();
        // For unit vectors this equals the sine of the angle between them.
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Масштаб <tt>scale</tt> times <tt>{@literal <}x,y,z{@literal >}</tt>.
     *
     * @param scale Масштаб
     * @return Новый <tt>{@literal <}x,y,z{@literal >} = {@literal <}x * scale,y * scale,z * scale{@literal >}</tt> as new object.
     */
    private GeoPoint scaled(double scale) {
        return this.scaleInto(scale, new GeoPoint());
    }

    /**
     * Эвклидова длина (или расстояние) вектора.
     *
     * @return <tt>длина = sqrt (x * x + y * y + z * z) </tt>
     */
    private double length() {
        return Math.sqrt(this.dot(this));
    }

    /**
     * Получение параметра <tt>x</tt>
     *
     * @return <tt>x</tt> параметр
     */
    final double getX() {
        return x;
    }

    /**
     * Нормированное векторное произведение <tt>this</tt> и <tt>b</tt>
     *
     * @param b  Второй вектор
     * @param dz Переменная, в которую заносится результат
     * @return <tt>dz</tt>
     */
    GeoPoint cross(GeoPoint b, GeoPoint dz) {
        // The components go into locals before dz is written, so dz may be this or b. PolygonUtils
        // passes the receiver itself as dz.
        double x = this.getY() * b.getZ() - this.getZ() * b.getY();
        double y = this.getZ() * b.getX() - this.getX() * b.getZ();
        double z = this.getX() * b.getY() - this.getY() * b.getX();
        double tx = x;
        double ty = y;
        double tz = z;
        // If b is parallel or antiparallel to this, tl is 0 and dz gets NaN components.
        double tl = Math.sqrt(x * x + y * y + z * z);
        dz.set(tx / tl, ty / tl, tz / tl);
        return dz;
    }

    /**
     * Находит нормированную точку пересечения отрезка между <tt>this</tt> и <tt>other</tt>
     * с плоскостью, заданной нормальным вектором.
     *
     * @param other  Второй конец отрезка
     * @param normal Нормаль к плоскости пересечения
     * @param dtn    Переменная, в которую заносится результат
     * @return <tt>dtn</tt>
     */
    GeoPoint planeIntersection(GeoPoint other, GeoPoint normal, GeoPoint dtn) {
        double dot = this.dot(normal);
        double dotb = other.dot(normal);
        // fs makes the mix lie in the plane: fs*dot + (1-fs)*dotb = 0. With dot 0.2 and dotb -0.6,
        // fs = 0.75 and fe = 0.25. If both ends give the same dot, this divides by zero.
        double fs = -dotb / (dot - dotb);
        double fe = 1.0 - fs;
        // dtn is written before other is read, so dtn must not be other.
        return this.scaleInto(fs, dtn).add(other.scaled(fe), dtn).normalizeInto(dtn);
    }

    /**
     * Задание значений <tt>x</tt>, <tt>y</tt> и <tt>z</tt>.
     *
     * @param x Новое значение для <tt>x</tt>.
     * @param y Новое значение для <tt>y</tt>.
     * @param z Новое значение для <tt>z</tt>.
     */
    void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Копирование значений <tt>x</tt>, <tt>y</tt> и <tt>z</tt> из <tt>b</tt>.
     *
     * @param b исходная точка
     */
    void copyFrom(GeoPoint b) {
        x = b.x;
        y = b.y;
        z = b.z;
    }

    /**
     * Получение параметра <tt>y</tt>
     *
     * @return <tt>y</tt> параметр
     */
    final double getY() {
        return y;
    }

    /**
     * Скалярное произведение с <tt>b</tt>.
     *
     * @param b другая точка
     * @return скалярное произведение
     */
    double dot(GeoPoint b) {
        return this.getX() * b.getX() + this.getY() * b.getY() + this.getZ() * b.getZ();
    }

    /**
     * Сложение <tt>{@literal <}x,y,z{@literal >}</tt> и <tt>{@literal <}b. x, b. y, b. z {@literal >}</tt>.
     *
     * @param b  Второй вектор
     * @param dx Переменная, в которую заносится результат
     * @return <tt>dx = {@literal <}x,y,z{@literal >} + {@literal <}b. x, b. y, b. z {@literal >}</tt>
     */
    GeoPoint add(GeoPoint b, GeoPoint dx) {
        // The sums are evaluated before set runs, so dx may be this or b. meanDirection relies on
        // that.
        dx.set(this.getX() + b.getX(), this.getY() + b.getY(), this.getZ() + b.getZ());
        return dx;
    }

    /**
     * Получение параметра <tt>z</tt>
     *
     * @return <tt>z</tt> параметр
     */
    final double getZ() {
        return z;
    }

    /**
     * Нормализация и вставка <tt>dn</tt>.
     *
     * @param dn Ссылка для хранения вектора
     * @return Результирующий <tt>dn</tt>
     */
    GeoPoint normalizeInto(GeoPoint dn) {
        // A zero vector, such as one from the package-private constructor, yields NaN components.
        return this.scaleInto(1.0 / this.length(), dn);
    }


    /**
     * Угол между векторами <tt>this</tt> и <tt>b</tt>.
     *
     * @param b Вторая точка
     * @return угол в радианах в пределах [0, pi]
     */
    double angleTo(GeoPoint b) {
        // atan2 of sine and cosine keeps precision for nearly coincident points, where acos of the
        // dot product alone would not.
        return Math.atan2(b.crossLength(this), b.dot(this));
    }

    /**
     * Точки равны, если их координаты совпадают с точностью {@link #approxEqual(double, double)}.
     *
     * @param o Второй объект
     * @return <tt>true</tt>, если точки равны
     * @see #hashCode
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        final GeoPoint g = (GeoPoint) o;
        return approxEqual(this.x, g.x) && approxEqual(this.y, g.y) && approxEqual(this.z, g.z);
    }

    @Override
    public int hashCode() {
        int result = 17;
        long tmp = Double.doubleToLongBits(x);
        result = 31 * result + (int) (tmp ^ (tmp >>> 32));
        tmp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (tmp ^ (tmp >>> 32));
        tmp = Double.doubleToLongBits(z);
        result = 31 * result + (int) (tmp ^ (tmp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Latitude and longitude are recomputed from the vector, so they may differ from the input
        // in the last digits.
        return "Geo[" + getLatitude() + "," + getLongitude() + "]";
    }
}
