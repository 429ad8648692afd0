/*
 * EAN-13 and EAN-8 decoder for the scanner page. barkodOku takes RGBA pixels ({width, height,
 * data}), reads several rows and columns in both directions and returns the digits with a valid
 * check digit, or null. UPC-A comes out as EAN-13 with a leading 0.
 */
(function (kok) {
    // Run widths (space, bar, space, bar) of the L codes. R codes have the same widths starting
    // with a bar, and G codes the same widths reversed.
    var DESEN = ['3211', '2221', '2122', '1411', '1132', '1231', '1114', '1312', '1213', '3112'];
    // Left-half parity of EAN-13 for each first digit, G = 1, leftmost digit in the highest bit.
    var ILK = [0, 11, 13, 14, 19, 25, 28, 21, 22, 26];

    // Nearest digit for the four runs from r[i]; G codes add 10. -1 if nothing is close enough.
    function rakam(r, i, gDe) {
        var s = r[i] + r[i + 1] + r[i + 2] + r[i + 3], enIyi = -1, enAz = 1.6;
        for (var g = 0; g < (gDe ? 2 : 1); g++) {
            for (var d = 0; d < 10; d++) {
                var e = 0;
                for (var j = 0; j < 4; j++) e += Math.abs(r[i + j] * 7 / s - DESEN[d][g ? 3 - j : j]);
                if (e < enAz) { enAz = e; enIyi = d + 10 * g; }
            }
        }
        return enIyi;
    }

    // Whether n runs from r[i] are each about one module m wide (written so NaN fails).
    function ince(r, i, n, m) {
        for (var j = i; j < i + n; j++) if (!(r[j] > m * 0.4 && r[j] < m * 1.8)) return false;
        return true;
    }

    function dogru(kod) {
        var t = 0, n = kod.length;
        for (var i = 0; i < n - 1; i++) t += kod[i] * ((n - 1 - i) % 2 ? 3 : 1);
        return (10 - t % 10) % 10 === +kod[n - 1];
    }

    // Reads a symbol whose start guard begins at bar run r[i]; uzun selects EAN-13 over EAN-8.
    function oku(r, i, uzun) {
        var n = uzun ? 6 : 4, m = (r[i] + r[i + 1] + r[i + 2]) / 3, k = i + 3, kod = '', es = 0, d, j;
        if (!(r[i - 1] > 5 * m) || !ince(r, i, 3, m)) return null;
        for (j = 0; j < n; j++, k += 4) {
            if ((d = rakam(r, k, uzun)) < 0) return null;
            es = es * 2 + (d >= 10 ? 1 : 0);
            kod += d % 10;
        }
        for (m = 0, j = i; j < k; j++) m += r[j];
        m /= 3 + 7 * n;
        if (!ince(r, k, 5, m)) return null;
        for (j = 0, k += 5; j < n; j++, k += 4) {
            if ((d = rakam(r, k, false)) < 0) return null;
            kod += d;
        }
        if (!ince(r, k, 3, m)) return null;
        if (uzun) {
            if ((d = ILK.indexOf(es)) < 0) return null;
            kod = d + kod;
        } else if (es) {
            return null;
        }
        return dogru(kod) ? kod : null;
    }

    // Thresholds one line of gray values at the middle of its range and tries every bar run as a
    // start guard. Runs are kept so that even indices are spaces and odd ones bars.
    function cizgi(g) {
        var az = Infinity, cok = -Infinity, x, r = [0], acik = true, kod;
        for (x = 0; x < g.length; x++) { az = Math.min(az, g[x]); cok = Math.max(cok, g[x]); }
        if (cok - az < 40) return null;
        for (x = 0; x < g.length; x++) {
            if ((g[x] > (az + cok) / 2) !== acik) { acik = !acik; r.push(0); }
            r[r.length - 1]++;
        }
        for (x = 1; x < r.length; x += 2) if ((kod = oku(r, x, true) || oku(r, x, false))) return kod;
        return null;
    }

    function barkodOku(img, cizgiSayisi) {
        var w = img.width, h = img.height, p = img.data, n = cizgiSayisi || 20, k, kod = null;
        if (w < 3 || h < 3) return null;
        // n pixels from bas, adim apart, each averaged with its neighbours capraz away; read
        // forwards, then backwards for an upside-down code.
        function hat(bas, adim, sayi, capraz) {
            var g = [], x, j, q;
            for (x = 0; x < sayi; x++) {
                g[x] = 0;
                for (j = -1; j <= 1; j++) {
                    q = 4 * (bas + x * adim + j * capraz);
                    g[x] += p[q] + p[q + 1] + p[q + 2];
                }
                g[x] /= 9;
            }
            return cizgi(g) || cizgi(g.reverse());
        }
        for (k = 0; k < n && !kod; k++) {
            // Lines are spread evenly, starting from the middle and moving outwards.
            var f = 0.5 + (k % 2 ? 1 : -1) * Math.ceil(k / 2) / (n + 1);
            kod = hat((1 + Math.floor((h - 3) * f)) * w, 1, w, w)
                || hat(1 + Math.floor((w - 3) * f), w, h, 1);
        }
        return kod;
    }

    kok.barkodOku = barkodOku;
    if (typeof module !== 'undefined' && module.exports) module.exports = barkodOku;
})(typeof window !== 'undefined' ? window : this);
