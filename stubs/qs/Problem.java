/*
 * Stand-in for the QSopt linear-programming library's Java interface (qs.Problem), which no
 * package registry serves. It holds the members that ab3d.auction.multiAttribute.CostFlowGraph
 * calls and solves the problem with the simplex method of Apache commons-math3: rows are given
 * with their sense and right-hand side, and their coefficients come with the columns; columns have
 * an objective coefficient and lower and upper bounds. Statuses follow QSopt's numbering:
 * 1 optimal, 2 infeasible, 3 unbounded, 4 stopped.
 */
package qs;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

public class Problem
{
    private static final double INFINITE = 1e30;

    /** 1 minimise, -1 maximise */
    private int objsense = 1;
    /** double[] {rhs, sense} per row */
    private ArrayList rows = new ArrayList();
    /** double[] per column: objective, lower, upper, then one coefficient per row */
    private ArrayList cols = new ArrayList();
    private int status = 0;
    private PointValuePair solution = null;

    public Problem(String name)
    {
    }

    public void change_objsense(int sense)
    {
        objsense = sense;
    }

    /** Add rows (sense 'E', 'L' or 'G'); their coefficients come with the columns. */
    public void add_rows(int num, int[] rmatcnt, int[] rmatbgn, int[] rmatind, double[] rmatval,
                         double[] rhs, char[] sense, String[] names) throws QSException
    {
        if (rmatind != null)
            throw new QSException("rows take their coefficients from the columns");
        for (int i = 0; i < num; i++)
            rows.add(new double[] {rhs[i], sense[i]});
    }

    /** Add columns; column j has cmatcnt[j] coefficients from cmatbgn[j] in cmatind/cmatval. */
    public void add_cols(int num, int[] cmatcnt, int[] cmatbgn, int[] cmatind, double[] cmatval,
                         double[] obj, double[] lower, double[] upper, String[] names) throws QSException
    {
        for (int j = 0; j < num; j++) {
            double[] col = new double[3 + rows.size()];
            col[0] = obj[j];
            col[1] = lower[j];
            col[2] = upper[j];
            for (int k = cmatbgn[j]; k < cmatbgn[j] + cmatcnt[j]; k++) {
                if (cmatind[k] < 0 || cmatind[k] >= rows.size())
                    throw new QSException("no row " + cmatind[k]);
                col[3 + cmatind[k]] += cmatval[k];
            }
            cols.add(col);
        }
    }

    /** Solver settings are the simplex method's own here. */
    public void setparam(int param, int value) throws QSException
    {
    }

    public void opt_primal() throws QSException
    {
        int n = cols.size();
        double[] obj = new double[n];
        Collection constraints = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            double[] row = (double[])rows.get(i);
            double[] a = new double[n];
            for (int j = 0; j < n; j++)
                a[j] = ((double[])cols.get(j))[3 + i];
            char sense = (char)row[1];
            constraints.add(new LinearConstraint(a, sense == 'L' ? Relationship.LEQ : sense == 'G' ? Relationship.GEQ : Relationship.EQ, row[0]));
        }
        for (int j = 0; j < n; j++) {
            double[] col = (double[])cols.get(j);
            obj[j] = col[0];
            double[] unit = new double[n];
            unit[j] = 1.0;
            if (col[2] < INFINITE)
                constraints.add(new LinearConstraint(unit, Relationship.LEQ, col[2]));
            if (col[1] > 0)
                constraints.add(new LinearConstraint(unit, Relationship.GEQ, col[1]));
        }
        solution = null;
        try {
            solution = new SimplexSolver().optimize(new MaxIter(100000), new LinearObjectiveFunction(obj, 0),
                                                    new LinearConstraintSet(constraints),
                                                    objsense == -1 ? GoalType.MAXIMIZE : GoalType.MINIMIZE,
                                                    new NonNegativeConstraint(true));
            status = 1;
        } catch (NoFeasibleSolutionException e) {
            status = 2;
        } catch (UnboundedSolutionException e) {
            status = 3;
        } catch (TooManyIterationsException e) {
            status = 4;
        }
    }

    public int get_status()
    {
        return status;
    }

    public int get_rowcount()
    {
        return rows.size();
    }

    public int get_colcount()
    {
        return cols.size();
    }

    public double get_objval() throws QSException
    {
        if (solution == null)
            throw new QSException("no solution");
        return solution.getValue().doubleValue();
    }

    /** The values of the columns, the rows' slacks (rhs - activity); no duals here, pi and rc are 0. */
    public double get_solution(double[] x, double[] pi, double[] slack, double[] rc) throws QSException
    {
        if (solution == null)
            throw new QSException("no solution");
        double[] point = solution.getPoint();
        for (int j = 0; j < x.length && j < point.length; j++)
            x[j] = point[j];
        for (int i = 0; i < rows.size() && i < slack.length; i++) {
            double activity = 0.0;
            for (int j = 0; j < point.length; j++)
                activity += ((double[])cols.get(j))[3 + i] * point[j];
            slack[i] = ((double[])rows.get(i))[0] - activity;
            pi[i] = 0.0;
        }
        for (int j = 0; j < rc.length; j++)
            rc[j] = 0.0;
        return get_objval();
    }
}
