#!/usr/bin/env bash
# Fetches the third-party scripts the WebView pages load (jQuery, pdf.js, MathJax 2) from the npm
# registry at pinned versions into target/npm, and copies just the files the pages need into
# src/main/assets: www/jquery.js, other/pdf.js with its worker other/pdf.worker.js, and MathJax/
# with what the TeX-AMS-MML_SVG config loads (SVG output with the TeX font only). These copies are
# not committed (.gitignore). Does nothing when they are already there.
set -euo pipefail
cd "$(dirname "$0")/.."
a=$PWD/src/main/assets
[ -f $a/www/jquery.js ] && [ -f $a/other/pdf.worker.js ] && [ -f $a/MathJax/MathJax.js ] && exit 0
n=target/npm/node_modules
if [ ! -f $n/mathjax/MathJax.js ] || [ ! -f $n/pdfjs-dist/legacy/build/pdf.min.js ] || [ ! -f $n/jquery/dist/jquery.min.js ]; then
  npm install --prefix target/npm --no-save --no-package-lock --no-audit --no-fund --loglevel=error \
    jquery@3.7.1 pdfjs-dist@2.16.105 mathjax@2.7.9 >/dev/null
fi
mkdir -p $a/www $a/other
cp $n/jquery/dist/jquery.min.js $a/www/jquery.js
cp $n/pdfjs-dist/legacy/build/pdf.min.js $a/other/pdf.js
cp $n/pdfjs-dist/legacy/build/pdf.worker.min.js $a/other/pdf.worker.js
rm -rf $a/MathJax
mkdir -p $a/MathJax
cd $n/mathjax
cp -r --parents MathJax.js config/TeX-AMS-MML_SVG.js jax/output/SVG/config.js jax/output/SVG/jax.js \
  jax/output/SVG/autoload jax/output/SVG/fonts/TeX jax/element/mml/optable jax/input/MathML/entities \
  extensions/TeX localization/en $a/MathJax
