package ru.zenrenix.taxophone.geo.vector;

/**
 * Vertices are copied into a flat array on construction, so later changes to the source points do
 * not affect the polygon.
 */
public class GeoCategory {
    /**
     * Координаты вершин, по три значения (x, y, z) на вершину
     */
    private double[] coords;

    public GeoCategory(GeoPoint[] d) {
        coords = new double[(d.length * 3)]; // x, y, z

        for (int x = 0; x < d.length; x++) {
            int coordsIndex = x * 3;
            GeoPoint point = d[x];
            coords[coordsIndex] = point.getX();
            coords[coordsIndex + 1] = point.getY();
            coords[coordsIndex + 2] = point.getZ();
        }
    }

    /**
     * @return возвращает количество вершин
     */
    int vertexCount() {
        if (coords != null) {
            return coords.length / 3;
        } else {
            return 0;
        }
    }

    /**
     * Заносит вершину с индексом i в p, создавая p при необходимости
     *
     * @param i индекс вершины
     * @param p куда заносить
     * @return p
     */
    public GeoPoint getVertex(int i, GeoPoint p) {
        if (p == null) {
            p = new GeoPoint();
        }
        // There is no bounds check: i outside [0, vertexCount()) throws
        // ArrayIndexOutOfBoundsException.
        int coordsIndex = i * 3;
        p.set(coords[coordsIndex], coords[coordsIndex + 1], coords[coordsIndex + 1 + 1]);
        return p;
    }

    public boolean isVertexAt(int i, GeoPoint p) {
        boolean isAt = false;
        int coordsIndex = i * 3;
        double x = coords[coordsIndex];
        double y = coords[coordsIndex + 1];
        double z = coords[coordsIndex + 1 + 1];
        // This is an exact comparison, unlike GeoPoint.equals. It matches a vertex copied from the
        // same array bit for bit.
        if (x == p.getX() && y == p.getY() && z == p.getZ()) {
            isAt = true;
        }
        return isAt;
    }
}
