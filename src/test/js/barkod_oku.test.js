/*
 * Tests for barkod_oku.js on barcode images built here from the standard EAN encoding tables.
 */
const test = require('node:test');
const assert = require('node:assert');
const barkodOku = require('../../main/res/raw/barkod_oku.js');

const L = ['0001101', '0011001', '0010011', '0111101', '0100011',
    '0110001', '0101111', '0111011', '0110111', '0001011'];
const PARITE = ['LLLLLL', 'LLGLGG', 'LLGGLG', 'LLGGGL', 'LGLLGG',
    'LGGLLG', 'LGGGLL', 'LGLGLG', 'LGLGGL', 'LGGLGL'];
const R = L.map(k => k.replace(/./g, b => 1 - b));
const G = R.map(k => [...k].reverse().join(''));

// RGBA image of kod (8 or 13 digits) at 3 px per module, optionally mirrored horizontally.
function resim(kod, ayna) {
    const d = [...kod].map(Number);
    const uzun = d.length === 13, sol = uzun ? d.slice(1, 7) : d.slice(0, 4);
    const sag = uzun ? d.slice(7) : d.slice(4);
    let m = '0'.repeat(10) + '101'
        + sol.map((x, i) => (uzun && PARITE[d[0]][i] === 'G' ? G : L)[x]).join('')
        + '01010' + sag.map(x => R[x]).join('') + '101' + '0'.repeat(10);
    if (ayna) m = [...m].reverse().join('');
    const width = m.length * 3, height = 24, data = new Uint8ClampedArray(width * height * 4);
    for (let i = 0; i < width * height; i++) {
        const v = m[Math.floor((i % width) / 3)] === '1' ? 20 : 235;
        data.set([v, v, v, 255], i * 4);
    }
    return { width, height, data };
}

test('reads EAN-13 and UPC-A both ways round', () => {
    for (const kod of ['5901234123457', '0036000291452']) {
        assert.strictEqual(barkodOku(resim(kod, false)), kod);
        assert.strictEqual(barkodOku(resim(kod, true)), kod);
    }
});

test('reads EAN-8 both ways round', () => {
    assert.strictEqual(barkodOku(resim('96385074', false)), '96385074');
    assert.strictEqual(barkodOku(resim('96385074', true)), '96385074');
});

test('refuses a wrong check digit', () => {
    assert.strictEqual(barkodOku(resim('5901234123458', false)), null);
    assert.strictEqual(barkodOku(resim('96385075', true)), null);
});
