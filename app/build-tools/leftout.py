#!/usr/bin/env python3
"""Writes excluded-sources.txt: the first-commit files that don't compile yet, each with its first error.

A fixpoint: start with every file of src/main/java in the build, compile (Kotlin, then javac), leave out
each file that has an error, and again, until the build compiles. A piece A.N.kt whose only errors are
redeclarations of A goes first, so that A itself stays in. Run from the repository root:
    python3 app/build-tools/leftout.py            # start from no file left out
    python3 app/build-tools/leftout.py --keep     # start from the current list
"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
LIST = os.path.join(ROOT, "excluded-sources.txt")
SRC = "app/target/app-src/"
KT = re.compile(r"^\[ERROR\] \S*?" + re.escape(SRC) + r"(\S+?\.kt): \(\d+, \d+\) (.*)$")
SUPER = re.compile(r"^(?:\[ERROR\])?\s+class ([\w.]+), unresolved supertypes: (.*)$")
JAVA = re.compile(r"^\[ERROR\] \S*?" + re.escape(SRC) + r"(\S+?\.java):\[\d+,\d+\] (.*)$")
SYMBOL = re.compile(r"^\s*symbol:\s+(.*)$")
REDECL = ("Redeclaration", "Conflicting overloads", "duplicate class", "Conflicting declarations")
PIECE = re.compile(r"\.\d+\.(kt|java)$")


def read_list():
    out = {}
    if os.path.exists(LIST):
        for line in open(LIST, encoding="utf-8"):
            line = line.strip()
            if line and not line.startswith("#"):
                path, _, reason = line.partition(": ")
                out[path] = reason
    return out


def write_list(left):
    with open(LIST, "w", encoding="utf-8") as f:
        f.write("# First-commit source files (under src/main/java) that the build leaves out, each with the first\n"
                "# error it gives. Written by app/build-tools/leftout.py.\n")
        for path in sorted(left):
            f.write(f"{path}: {left[path]}\n")


def compile_errors():
    p = subprocess.run(["mvn", "-B", "-o", "-DskipTests", "compile"], cwd=ROOT,
                       capture_output=True, text=True)
    errors, last = {}, None
    for line in p.stdout.splitlines():
        m = SUPER.match(line)
        if m:
            f = class_file(m.group(1))
            if f:
                errors.setdefault(f, []).append("unresolved supertype " + m.group(2))
            continue
        m = KT.match(line) or JAVA.match(line)
        if m:
            last = m.group(1)
            errors.setdefault(last, []).append(m.group(2).strip())
            continue
        s = SYMBOL.match(line)
        if s and last and errors[last][-1] in ("cannot find symbol",):
            errors[last][-1] += ": " + s.group(1).strip()
        elif not line.startswith("[ERROR]     ") and not line.startswith("  "):
            last = None
    return p.returncode, errors, p.stdout


def class_file(fqn):
    """The source file under src/main/java that declares a class (nested ones: their outer class's file)."""
    parts = fqn.split(".")
    while parts:
        for ext in (".java", ".kt"):
            rel = "/".join(parts) + ext
            if os.path.exists(os.path.join(ROOT, "src/main/java", rel)):
                return rel
        parts = parts[:-1]
    return None


def main():
    left = read_list() if "--keep" in sys.argv else {}
    for rnd in range(1, 60):
        write_list(left)
        rc, errors, out = compile_errors()
        if rc == 0:
            print(f"round {rnd}: build compiles; {len(left)} files left out")
            return 0
        if not errors:
            sys.stdout.write(out[-4000:])
            print(f"round {rnd}: the build failed with no file error (see above)")
            return 1
        pieces = {f for f, e in errors.items() if PIECE.search(f) and all(x.startswith(REDECL) for x in e)}
        bases_only_redecl = {f for f, e in errors.items() if not PIECE.search(f) and all(x.startswith(REDECL) for x in e)}
        for f, e in errors.items():
            if pieces and f in bases_only_redecl:
                continue
            reason = e[0]
            if f in pieces:
                reason = "piece of " + PIECE.sub(r".\1", os.path.basename(f)) + ", not merged yet: " + reason
            left[f] = reason[:200]
        print(f"round {rnd}: {len(errors)} files with errors; {len(left)} left out", flush=True)
    return 1


if __name__ == "__main__":
    sys.exit(main())
